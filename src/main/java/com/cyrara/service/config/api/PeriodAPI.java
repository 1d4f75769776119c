/*
 * Gson model of a period: colours from color and color_charge, plus a notification flag that reads
 * false when absent.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

public class PeriodAPI {
	
	@SerializedName("color")
	public ColorAPI colorNormal;
	
	@SerializedName("color_charge")
	public ColorAPI colorCharge;
	
	public boolean notification;
}
