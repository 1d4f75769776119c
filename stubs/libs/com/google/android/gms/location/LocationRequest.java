/* Stand-in for Google Play services location (see README): served from Android's own LocationManager. */
package com.google.android.gms.location;

/** Only the fastest interval reaches LocationManager; the providers set the accuracy. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_LOW_POWER = 104;
    private long fastestInterval = 600000;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
