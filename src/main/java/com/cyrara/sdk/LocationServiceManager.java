/*
 * Starts LocationService after the device finishes booting, addressing it by explicit component in
 * this app's package; any other broadcast is only logged.
 */
package com.cyrara.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class LocationServiceManager extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    public void onReceive(Context ctx, Intent intent) {
        ML.e(TAG, "onReceive");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            ComponentName comp = new ComponentName(ctx.getPackageName(),
                    LocationService.class.getName());

            // startService returns null when no such service exists, and that is the only failure
            // reported here.
            ComponentName service = ctx.startService(new Intent().setComponent(comp));
            if (service == null) {
                ML.e(TAG, "Could not start service " + comp.toString());
            }
        } else {
            ML.e(TAG, "Received unexpected intent " + intent.toString());
        }
    }
}
