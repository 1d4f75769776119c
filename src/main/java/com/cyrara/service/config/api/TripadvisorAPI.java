/*
 * JSON model of one Tripadvisor place: url, name and address.
 */
package com.cyrara.service.config.api;

public class TripadvisorAPI {

	public String url;
	
	public String name;
	
	public String address;

}
