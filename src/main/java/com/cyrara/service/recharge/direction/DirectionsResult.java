/*
 * Gson model of a Directions API reply; routes starts empty rather than null.
 */
package com.cyrara.service.recharge.direction;

import java.util.ArrayList;
import java.util.List;

public class DirectionsResult {

    public List<Route> routes = new ArrayList<>();

}
