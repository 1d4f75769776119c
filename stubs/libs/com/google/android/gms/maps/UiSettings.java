/* Stand-in for Google Play services maps (see README): the real map needs Google's renderer. This one keeps camera, markers and lines and draws them plainly. */
package com.google.android.gms.maps;

/** The plain map has no buttons, toolbar or gestures to turn off. */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
