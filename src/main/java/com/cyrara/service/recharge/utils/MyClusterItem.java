/*
 * Map cluster item for the maps-utils clustering library. It holds a fixed position from the
 * constructor, returned by getPosition, and carries a picto URL and snippet with it.
 */
package com.cyrara.service.recharge.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyClusterItem implements ClusterItem {
    private final LatLng mPosition;
    public final String pictoURL;
    public final String snippet;

    public MyClusterItem(LatLng latLng, String pictoURL, String snippet) {
        mPosition = latLng;
        this.pictoURL = pictoURL;
        this.snippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
