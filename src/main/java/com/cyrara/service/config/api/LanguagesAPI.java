/*
 * JSON model of a language: its name and locale string.
 */
package com.cyrara.service.config.api;

public class LanguagesAPI {

	public String name;
	
	public String locale;

}
