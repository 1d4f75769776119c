/*
 * JSON model of the Eddystone url part: prefix and url strings.
 */
package com.cyrara.service.config.api;

public class UrlAPI {

	public String prefix;
	
	public String url;

}
