/*
 * JSON model of the Eddystone uuid part, holding nid and bid strings.
 */
package com.cyrara.service.config.api;

public class UuidAPI {

	public String nid;
	
	public String bid;

}
