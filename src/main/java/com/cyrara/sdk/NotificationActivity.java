package com.cyrara.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the firmware update notification: brings the app to the front, then finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened on its own, the app is started from its launcher screen.
        if (isTaskRoot()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
