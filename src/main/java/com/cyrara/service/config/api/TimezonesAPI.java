/*
 * JSON model of a timezone: abbr and name strings.
 */
package com.cyrara.service.config.api;

public class TimezonesAPI {

	public String abbr;
	
	public String name;

}
