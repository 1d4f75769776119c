/*
 * Nordic DFU service whose progress notification, when tapped, opens NotificationActivity.
 */
package com.cyrara.sdk;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
