/*
 * Gson model for a shop promotion: start, end and image, all as strings.
 */
package com.cyrara.service.recharge.api;

public class PromoAPI {
    public String start = null;
    public String end = null;
    public String image = null;
}
