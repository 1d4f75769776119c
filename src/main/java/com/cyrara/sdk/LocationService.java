/*
 * Keeps a background location feed from the Google Play services fused provider and hands each fix
 * to Bubbles. onCreate records whether Play services is usable, prepares a low-power request and
 * builds the client. onStartCommand takes a partial wake lock and connects, and the connection
 * callback seeds a last known fix before a settings check leads to requesting updates. Updates
 * arrive as broadcasts to LocationReceiver through one PendingIntent, and mOnLocationChanged
 * stores a delivered fix and notifies the listener. State is static so the static mode switches
 * and LocationServiceActivity reach the same client and request; onDestroy removes updates,
 * disconnects and releases the lock.
 */
package com.cyrara.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Date;

public class LocationService extends Service {

    private final static String TAG = LocationService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        ML.e(TAG, "onCreate");

        // Order matters here. The availability flag gates onStartCommand and onDestroy, and the
        // slow request and its settings request must exist before the client can connect and run
        // enableLocationUpdates, so setup comes before client creation and slow mode is the
        // starting mode.
        isGooglePlayServicesAvailable();
        setupSlowSettings();
        initGoogleApiClient();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        ML.e(TAG, "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        ML.e(TAG, "onStartCommand");

        // The lock lives in a static field, so it is created once and reused across start commands
        // until onDestroy releases and clears it.
        if (mWakeLock == null){
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BubblesSdkLocationWakeLock");
        }

        // Wake locks are reference counted by default, so acquiring only when not held keeps the
        // single release in onDestroy enough to free it.
        if (!mWakeLock.isHeld()){
            mWakeLock.acquire();
        }

        // Connects only when Play services is usable, the client is not already connected and no
        // fix has arrived through mOnLocationChanged. Otherwise a repeated start command only
        // renews the wake lock and returns.
        if (isGooglePlayServicesAvailable && !mGoogleApiClient.isConnected() && !isUpdatingLocation) {
            initGoogleApiClient();

            if (mGoogleApiClient.isConnected() && (mGoogleApiClient.isConnecting() || isUpdatingLocation)) {
                return START_STICKY;
            }

            // connect() is asynchronous: the outcome arrives later in mConnectionCallbacks or
            // mOnConnectionFailedListener.
            mGoogleApiClient.connect();
        }

        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and this method again.
        return START_STICKY;
    }

    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            ML.e(TAG, "onConnected");
            // With no fix cached in Bubbles, the last known location is fetched and reported at
            // once, then updates are requested through the settings check. With a fix already
            // cached, the settings check is skipped and updates start directly unless some are
            // already flowing.
            if (Bubbles.mCurrentLocation == null) {
                // Without fine location permission, nothing is fetched or requested in this
                // branch.
                if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Bubbles.mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (Bubbles.mCurrentLocation != null) {
                        Bubbles.mLastUpdateTime = new Date();

                        ML.e(TAG, "getLastLocation : lat : " + Bubbles.mCurrentLocation.getLatitude() + " | long : " + Bubbles.mCurrentLocation.getLongitude());
                        // The null checks let this run before the SDK instance or its listener
                        // exists. The listener gets the same Date that was stored, so both agree
                        // on the update time.
                        if (Bubbles.instance != null && Bubbles.instance.bi != null)
                            Bubbles.instance.bi.onLocationChanged(Bubbles.mCurrentLocation, Bubbles.mLastUpdateTime);
                    }

                    //receive location updates
                    enableLocationUpdates();
                }
            } else {
                // isUpdatingLocation is set only by mOnLocationChanged, so this avoids registering
                // again while fixes already arrive.
                if (!isUpdatingLocation)
                    startLocationUpdates();
            }

        }

        @Override
        public void onConnectionSuspended(int i) {
            ML.e(TAG, "Connection suspended");
            // After a suspension the client reconnects, and onConnected then runs again and
            // requests updates as needed.
            if (mGoogleApiClient != null)
                mGoogleApiClient.connect();
        }
    };

    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

            // Failures are only logged. Location stays off until a later start command finds the
            // client unconnected and calls connect() again.
            ML.e(TAG, "onConnectionFailed : ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        }
    };

    /**
     * Builds the client only while the field is null and never connects it here; synchronized
     * keeps two threads from building two clients. onDestroy nulls the field, so the next onCreate
     * builds a fresh one.
     */
    protected synchronized void initGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(LocationService.this)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Static state shared by the service instance and the static methods called from other
     * classes. It outlives one service instance within the process, so onDestroy has to reset it.
     */
    private static GoogleApiClient mGoogleApiClient = null;
    private static LocationRequest mLocationRequest = null;
    private static LocationSettingsRequest mLocationSettingsRequest = null;
    /**
     * Becomes true once a fix is delivered through mOnLocationChanged and is cleared by
     * removeSettings and onDestroy. While true, onStartCommand and onConnected do not request
     * updates again.
     */
    private static boolean isUpdatingLocation = false;
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Switching modes first removes the current request, which also clears isUpdatingLocation. It
     * then reconfigures the shared LocationRequest and resubmits it through the settings check.
     * When the client is not connected, removeSettings only clears the flag.
     */
    protected static void enableSlowLocationUpdates(){
        removeSettings();
        setupSlowSettings();
        enableLocationUpdates();
    }

    /**
     * Same sequence as the slow switch, but with the high-accuracy request.
     */
    protected static void enableFastLocationUpdates(){
        removeSettings();
        setupFastSettings();
        enableLocationUpdates();
    }

    /**
     * Mutates the shared LocationRequest in place, so low-power priority and the background
     * intervals from Bubbles replace whatever mode was set before. The interval is the desired
     * rate, and the fastest interval caps how often fixes may arrive.
     */
    private static void setupSlowSettings() {

        ML.e(TAG, "setupSlowSettings - 300 60");

        if (mLocationRequest == null)
            mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(Bubbles.INTERVAL_BACKGROUND_NORMAL);
        mLocationRequest.setFastestInterval(Bubbles.INTERVAL_BACKGROUND_FASTEST);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        // Rebuilds the settings request so the next settings check tests the request just
        // configured rather than the previous mode.
        initLocationSettingsRequest();

    }

    /**
     * Uses high-accuracy priority with the foreground intervals; otherwise it matches
     * setupSlowSettings step for step.
     */
    private static void setupFastSettings() {

        ML.e(TAG, "setupFastSettings - 30 6");

        if (mLocationRequest == null)
            mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(Bubbles.INTERVAL_FOREGROUND_NORMAL);
        mLocationRequest.setFastestInterval(Bubbles.INTERVAL_FOREGROUND_FASTEST);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        initLocationSettingsRequest();

    }

    private static void removeSettings() {
        isUpdatingLocation = false;

        // Updates can only be removed through a connected client, and Bubbles.instance must be set
        // to build the intent. The PendingIntent matches the one used when requesting, so it
        // cancels that registration; the result is ignored.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    updatesIntent(Bubbles.instance.ctx)
            ).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {}
                    }
            );
        }
    }

    private static void initLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    private static void enableLocationUpdates() {
        if (mGoogleApiClient != null) {
            // The settings check runs asynchronously and the actual request is made only from its
            // callback. Nothing happens when mGoogleApiClient is null.
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    ML.e(TAG, "onResult");
                    final Status status = result.getStatus();
                    // Status codes other than the three handled ones fall through with no action
                    // and no log.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            startLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            Intent intent = new Intent(Bubbles.instance.ctx, LocationServiceActivity.class);
                            // Starting an activity from a non-activity context needs
                            // FLAG_ACTIVITY_NEW_TASK. The parcelable Status carries the resolution
                            // that LocationServiceActivity launches.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("status", status);
                            Bubbles.instance.ctx.startActivity(intent);
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            ML.e(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                            break;
                    }
                }
            });
        }
    }

    /**
     * Public so LocationServiceActivity can call it after the user fixes the settings. It reuses
     * the static client and the current LocationRequest, needs Bubbles.instance set, and silently
     * does nothing without fine location permission or a client.
     */
    public static void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(Bubbles.instance.ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    updatesIntent(Bubbles.instance.ctx)
            );
        }
    }

    /** The broadcast to LocationReceiver that the updates are requested and removed with. */
    private static PendingIntent updatesIntent(Context ctx) {
        // Each call builds the PendingIntent with the same request code and target component, so
        // it yields a matching intent every time. That is how removeLocationUpdates finds the
        // registration made by requestLocationUpdates.
        return PendingIntent.getBroadcast(ctx, PENDING_INTENT_GET_BROADCAST, new Intent(ctx, LocationReceiver.class), Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    private static final int PENDING_INTENT_GET_BROADCAST = 42;

    /**
     * Marks updates as flowing, stores the fix and its time in Bubbles and notifies the listener.
     * Unlike onConnected, it does not check Bubbles.instance or its listener for null.
     */
    protected static void mOnLocationChanged(Location location) {
        ML.e(TAG, "onLocationChanged");

        isUpdatingLocation = true;

        Bubbles.mCurrentLocation = location;
        Bubbles.mLastUpdateTime = new Date();
        Bubbles.instance.bi.onLocationChanged(Bubbles.mCurrentLocation, Bubbles.mLastUpdateTime);

        ML.e(TAG, "requestLocationUpdates ? lat : " + Bubbles.mCurrentLocation.getLatitude() + " | long : " + Bubbles.mCurrentLocation.getLongitude());
    }

    /**
     * Written in onCreate and read by onStartCommand and onDestroy.
     */
    private static boolean isGooglePlayServicesAvailable = false;

    private void isGooglePlayServicesAvailable() {
        isGooglePlayServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(LocationService.this) == ConnectionResult.SUCCESS);
    }

    @Override
    public void onDestroy() {

        ML.e(TAG, "onDestroy");

        // Clearing the static flag lets the next service instance connect again in onStartCommand.
        isUpdatingLocation = false;

        // Listeners are unregistered before disconnecting so no callback reaches a destroyed
        // service, and the client is nulled so the next onCreate builds a new one. When Play
        // services was unavailable, none of this runs.
        if (isGooglePlayServicesAvailable && mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient,
                    updatesIntent(this)
            ).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {}
            });
            mGoogleApiClient.unregisterConnectionCallbacks(mConnectionCallbacks);
            mGoogleApiClient.unregisterConnectionFailedListener(mOnConnectionFailedListener);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // Released once to match the single guarded acquire, and nulled so the next start creates
        // a new lock.
        if (mWakeLock != null){
            mWakeLock.release();
            mWakeLock = null;
        }

        super.onDestroy();
    }
}
