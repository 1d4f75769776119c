/*
 * Gson model of a colour: intensity bounds from intensity_min and intensity_max, plus color and
 * glowing strings.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

public class ColorAPI {
	
	@SerializedName("intensity_min")
	public int intMin;
	
	@SerializedName("intensity_max")
	public int intMax;
	
	public String color;
	
	public String glowing;

}
