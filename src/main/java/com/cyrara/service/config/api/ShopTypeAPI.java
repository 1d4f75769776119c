/*
 * JSON model of a shop type: id and picto strings.
 */
package com.cyrara.service.config.api;

public class ShopTypeAPI {

	public String id;
	
	public String picto;

}
