/*
 * Gson model of the charge reference lists: shop types, timezones, countries and languages, with
 * no success field.
 */
package com.cyrara.service.config.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChargeInfoResponseAPI {

	@SerializedName("shop_type")
	public List<ShopTypeAPI> shopTypes;
	
	public List<TimezonesAPI> timezones;
	
	public List<CountriesAPI> countries;
	
	public List<LanguagesAPI> languages;

}
