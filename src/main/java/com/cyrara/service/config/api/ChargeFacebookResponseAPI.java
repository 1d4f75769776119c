/*
 * Gson model of the Facebook place lookup reply: status, error text and matching places.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargeFacebookResponseAPI {

	public Boolean success;
	
	@SerializedName("error_message")
	public String errorMessage;
	
	public List<FacebookAPI> facebooks;

}
