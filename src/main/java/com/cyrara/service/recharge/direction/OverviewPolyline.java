/*
 * Gson model holding a route's encoded overview polyline points string.
 */
package com.cyrara.service.recharge.direction;

public class OverviewPolyline {

    public String points = null;

}
