/*
 * Gson model of a shop's Tripadvisor data, with rating_url mapped to ratingUrl.
 */
package com.cyrara.service.recharge.api;

import com.google.gson.annotations.SerializedName;

public class TripadvisorAPI {
    public String url = null;
    @SerializedName("rating_url")
    public String ratingUrl = null;
    public String recommendation = null;
}
