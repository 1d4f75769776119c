package com.cyrara.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened with a scenario under the extra "response": confirms it, then opens the app's screen.
 */
public class BeaconNotifActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bubbles.instance.beaconHandler.confirmScenarioThenRedirectToApp(getIntent());
        finish();
    }
}
