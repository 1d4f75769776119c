package com.cyrara.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the notification access settings and, when the user comes back, reports through
 * onEnableNotif whether the access is now granted.
 */
public class ActivateNotificationsActivity extends Activity {

    private static final int REQUEST_ENABLE_NOTIFS = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), REQUEST_ENABLE_NOTIFS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Bubbles.instance.bi != null)
            Bubbles.instance.bi.onEnableNotif(Bubbles.instance.notifHandler.isNotificationServiceRunning());
        finish();
    }
}
