/*
 * JSON model of one Facebook place: id, name and address.
 */
package com.cyrara.service.config.api;

public class FacebookAPI {

	public String id;
	
	public String name;
	
	public String address;

}
