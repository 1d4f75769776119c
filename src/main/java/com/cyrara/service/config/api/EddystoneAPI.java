/*
 * JSON model of Eddystone settings: a power string plus nested uuid and url parts.
 */
package com.cyrara.service.config.api;

public class EddystoneAPI {

	public String power;
	
	public UuidAPI uuid;
	
	public UrlAPI url;

}
