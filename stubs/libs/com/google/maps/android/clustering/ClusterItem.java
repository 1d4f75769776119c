/* Stand-in for android-maps-utils (see README): it is built on the maps, which are stand-ins here. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
