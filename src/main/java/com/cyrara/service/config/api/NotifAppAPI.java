/*
 * Gson model holding one string per platform, with iOS read from the ios key.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

public class NotifAppAPI {

	public String android;
	
	@SerializedName("ios")
	public String iOS;

}
