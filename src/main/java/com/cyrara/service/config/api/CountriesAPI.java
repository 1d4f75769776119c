/*
 * JSON model of a country: name, iso2 code and its regions.
 */
package com.cyrara.service.config.api;

import java.util.List;

public class CountriesAPI {

	public String name;

	public String iso2;

	public List<RegionsAPI> regions;
}
