/*
 * JSON model of iBeacon settings, with uuid, power, major and minor all as strings.
 */
package com.cyrara.service.config.api;

public class IBeaconAPI {

	public String uuid;
	
	public String power;
	
	public String major;
	
	public String minor;

}
