package com.cyrara.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user to turn Bluetooth on, reports the answer through onBluetoothEnabled and, when it
 * is on, starts the scan again.
 */
public class ActivateBluetoothActivity extends Activity {

    private static final int REQUEST_ENABLE_BT = 43;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean enabled = resultCode == RESULT_OK;
        if (enabled)
            Bubbles.instance.enableScanOnResume();
        if (Bubbles.instance.bi != null)
            Bubbles.instance.bi.onBluetoothEnabled(enabled);
        finish();
    }
}
