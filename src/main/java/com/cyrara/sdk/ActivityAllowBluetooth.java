/*
 * Asks the user for fine location permission as soon as it is created, and closes itself when the
 * answer comes back, whatever that answer is.
 */
package com.cyrara.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class ActivityAllowBluetooth extends Activity {

    /**
     * The request code ties the result back to this request; onRequestPermissionsResult only acts
     * when it receives this value.
     */
    private static final int    PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ML.e("ActivityAllowBluetooth", "onCreate");
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        ML.e("ActivityAllowBluetooth", "onCreate return");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults)
    {
        ML.e("ActivityAllowBluetooth", "onRequestPermissionsResult");

        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                ML.e("ActivityAllowBluetooth", "onRequestPermissionsResult IF PERMISSION_REQUEST_ACCESS_FINE_LOCATION");
                // Both branches call finish(), so a grant and a denial end the screen the same
                // way; any other request code leaves it open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    finish();
                else
                    finish();
                break;
            }
        }
        ML.e("ActivityAllowBluetooth", "onRequestPermissionsResult return");
    }
}
