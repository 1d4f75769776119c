/*
 * Forwards each notification posted on the device to the BLE handler as a standard notification
 * keyed by its package name. No filtering against the slot table happens in this class.
 */
package com.cyrara.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@SuppressLint("OverrideAbstract")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {

    //called each time a notification appears
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        ML.e("SDK", "onNotificationPosted - ID :" + sbn.getId() + " " + sbn.getNotification().tickerText + " " + sbn.getPackageName());

        // The posting app's package name serves as the app ID, the same form as the slot entries
        // NotifHandler stores. The true flag is passed for every posting.
        String appID = sbn.getPackageName();
        Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(true, appID));

    }

}
