/*
 * Gson model of one shop in the response, with nested coordinates, Tripadvisor and Facebook data,
 * promos and services. hours nests days, then periods, then time strings, and starts as an empty
 * list rather than null.
 */
package com.cyrara.service.recharge.api;

import java.util.ArrayList;
import java.util.List;

public class ShopAPI {
    public String name = null;
    public String photo = null;
    public String version = null;
    public String type = null;
    public String address = null;
    public String description = null;
    public CoordinatesAPI coordinates = null;
    public List<List<List<String>>> hours = new ArrayList<>();
    public TripadvisorAPI tripadvisor = null;
    public FacebookAPI facebook = null;
    public List<PromoAPI> promos = null;
    public List<String> services = null;
}
