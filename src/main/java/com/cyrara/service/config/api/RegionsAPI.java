/*
 * JSON model of a country region: iso3 code and name.
 */
package com.cyrara.service.config.api;

public class RegionsAPI {

	public String iso3;
	
	public String name;

}
