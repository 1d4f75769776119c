package com.cyrara.app.beacon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

/**
 * Screen of a URI scenario: opens its default URI, else its fallback, then finishes.
 */
public class UriBeaconActivity extends Activity {
    private final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ML.e(TAG, "ST_onCreate");

        // Recorded before the splash check, so the splash can replay the scenario.
        Const.scenarioType = Const.SCENARIO_TYPE_URI;
        Const.scenarioExtras = getIntent().getExtras();

        if (Const.checkIfSplashActivityIsDone(this)) {
            Const.scenarioType = Const.SCENARIO_TYPE_NONE;

            Bundle extras = getIntent().getExtras();
            if (extras != null && !openUri(extras.getString("uri_default")))
                openUri(extras.getString("uri_fallback"));
            finish();
        }
    }

    /**
     * Tries ACTION_VIEW on the URI, then the same string as an intent action. Returns whether one
     * of the two launched.
     */
    private boolean openUri(String uri) {
        if (uri == null || uri.isEmpty())
            return false;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e1) {
            try {
                startActivity(new Intent(uri));
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
        return true;
    }
}
