/*
 * Shows the Play services dialog that lets the user fix location settings, using the Status passed
 * in by LocationService, and starts location updates if the user agrees. Every path ends by
 * finishing the activity.
 */
package com.cyrara.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

public class LocationServiceActivity extends Activity {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ML.e(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        try {
            // Show the dialog by calling startResolutionForResult(), and check the result
            // in onActivityResult().
            Status status = (Status) getIntent().getExtras().get("status");
            // A null Status extra closes the activity at once without showing anything.
            if (status != null) {
                status.startResolutionForResult(
                        LocationServiceActivity.this,
                        REQUEST_CHECK_SETTINGS);
            } else {
                finish();
            }
        } catch (IntentSender.SendIntentException e) {
            // If the resolution cannot be launched, the activity just closes and no updates are
            // requested.
            ML.e(TAG, "PendingIntent unable to execute request.");
            finish();
        }
    }

    /**
     * Matched in onActivityResult; a result with any other request code just finishes the
     * activity.
     */
    private static final int REQUEST_CHECK_SETTINGS = 42;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ML.e(TAG, "onActivityResult");

        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:

                        ML.e(TAG, "User agreed to make required location settings changes.");
                        // Calls the static start directly because the settings now pass; it uses
                        // LocationService's current client and request.
                        LocationService.startLocationUpdates();
                        finish();
                        break;
                    case RESULT_CANCELED:
                        ML.e(TAG, "User chose not to make required location settings changes.");
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            default:
                finish();
                break;
        }
    }

}
