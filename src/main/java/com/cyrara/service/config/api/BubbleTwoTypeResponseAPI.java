/*
 * Gson model of the bubble type reply, carrying periods, their schedule, beacon settings and
 * notifications.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BubbleTwoTypeResponseAPI {

	public Boolean success;
	
	@SerializedName("error_message")
	public String errorMessage;
	
	/**
	 * A primitive int, so it reads 0 when the key is absent.
	 */
	@SerializedName("period_default")
	public int periodDefault;
	
	@SerializedName("period")
	public List<PeriodAPI> periods;
	
	/**
	 * A list of lists, decoded from nested JSON arrays.
	 */
	@SerializedName("period_application")
	public List<List<PeriodApplicationAPI>> periodsApp;
	
	public EddystoneAPI eddystone;
	
	@SerializedName("ibeacon")
	public IBeaconAPI iBeacon;
	
	@SerializedName("notification")
	public List<NotificationAPI> notifs;
	
}
