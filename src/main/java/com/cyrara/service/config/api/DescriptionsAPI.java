/*
 * JSON model pairing a language with a text.
 */
package com.cyrara.service.config.api;

public class DescriptionsAPI {

	public String language;
	
	public String text;

}
