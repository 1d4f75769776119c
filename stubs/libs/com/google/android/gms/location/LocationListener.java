/* Stand-in for Google Play services location (see README): served from Android's own LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
