/* Stand-in for Nordic's DFU library (see README): the real one flashes a device and needs androidx parts that are not served. */
package no.nordicsemi.android.dfu;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

/** Takes the firmware update request and flashes nothing: there is no device to flash here. */
public abstract class DfuBaseService extends IntentService {
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";

    public DfuBaseService() {
        super("DfuBaseService");
    }

    /** The activity that the update's notification opens. */
    protected abstract Class<? extends Activity> getNotificationTarget();

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
