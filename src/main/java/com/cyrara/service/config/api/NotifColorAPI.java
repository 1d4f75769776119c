/*
 * Gson model of a notification colour: ColorAPI's fields plus a primary flag, which reads false
 * when absent, and a ttl string.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

public class NotifColorAPI {
	
	@SerializedName("intensity_min")
	public int intMin;
	
	@SerializedName("intensity_max")
	public int intMax;
	
	public String color;
	
	public String glowing;
	
	public boolean primary;
	
	public String ttl;

}
