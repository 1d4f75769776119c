/*
 * Receives fused location results delivered as broadcasts and passes the last location of each
 * result to LocationService. Intents without a result are ignored.
 */
package com.cyrara.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {
    /**
     * Evaluates to "LocationReceiver", used as the log tag.
     */
    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        ML.e(TAG, "onReceive");
        if (LocationResult.hasResult(intent)) {
            Location location = LocationResult.extractResult(intent).getLastLocation();
            LocationService.mOnLocationChanged(location);
        }
    }
}
