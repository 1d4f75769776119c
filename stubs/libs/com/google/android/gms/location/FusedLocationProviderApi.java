/* Stand-in for Google Play services location (see README): served from Android's own LocationManager. */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

@SuppressLint("MissingPermission")
public class FusedLocationProviderApi {

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix that any provider holds, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        Location best = null;
        LocationManager manager = manager(client);
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    /** Each fix of an enabled provider is sent through the PendingIntent (see LocationResult). */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        LocationManager manager = manager(client);
        for (String provider : manager.getProviders(true))
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, callbackIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    /** Stops the updates sent through the PendingIntent. */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        manager(client).removeUpdates(callbackIntent);
        return new PendingResult<>(Status.SUCCESS);
    }
}
