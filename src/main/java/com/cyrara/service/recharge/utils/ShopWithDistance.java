/*
 * Pairs a shop with its distance and a travel time, given as display text and as a numeric value;
 * every field is a nullable boxed type.
 */
package com.cyrara.service.recharge.utils;

import com.cyrara.service.recharge.db.ShopDB;

public class ShopWithDistance {
    public Float dist = null;
    public ShopDB shop = null;
    public String timeText = null;
    public Integer timeValue = null;

    public ShopWithDistance(Float dist, ShopDB shop, String timeText, Integer timeValue) {
        this.dist = dist;
        this.shop = shop;
        this.timeText = timeText;
        this.timeValue = timeValue;
    }
}
