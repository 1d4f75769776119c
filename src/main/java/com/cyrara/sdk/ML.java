/*
 * Both log methods have empty bodies, so every ML.e call discards its arguments.
 */
package com.cyrara.sdk;

public class ML {

    public static void e(String message) {}

    public static void e(String tag, String message) {}
}
