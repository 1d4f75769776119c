/*
 * Gson model of the owner and charge creation replies: success flag and error text.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

public class BubbleOwnerResponseAPI {
	public Boolean success;
	
	@SerializedName("error_message")
	public String errorMessage;
}
