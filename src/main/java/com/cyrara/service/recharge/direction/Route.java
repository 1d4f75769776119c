/*
 * Gson model of one route: its legs, which start empty, and the overview_polyline object mapped to
 * overviewPolyline.
 */
package com.cyrara.service.recharge.direction;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Route {

    public List<Legs> legs = new ArrayList<>();
    @SerializedName("overview_polyline")
    public OverviewPolyline overviewPolyline = null;

}
