/*
 * Gson model for a shop's latitude and longitude, both kept as strings.
 */
package com.cyrara.service.recharge.api;

public class CoordinatesAPI {
    public String lat = null;
    public String lng = null;
}
