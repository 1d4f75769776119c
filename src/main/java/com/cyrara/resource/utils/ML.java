/*
 * Holds string and logging helpers; isValidStr is true only for non-null, non-empty strings.
 */
package com.cyrara.resource.utils;

public class ML {

	public static boolean isValidStr(String str){
		return (str != null && ! str.isEmpty());
	}
	
	public static void e(String msg) {
	}

    public static void e(String tag, String str) {
    }

}
