/*
 * Checks whether this app has notification access and fills Bubbles.instance.packages with the app
 * ID for each notification slot. It also queues the standard slot configurations on the BLE
 * handler. setupDefaultStdNotifPackages has to run before writeBubblesStandardNotifs or
 * packagesContains, because both read that array. Slots 0 to 5 hold the fixed standard entries,
 * and the user entries use Bubbles.NOTIF_USER_* indexes into the same array.
 */
package com.cyrara.sdk;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

public class NotifHandler {

    /**
     * Default app IDs that setupDefaultStdNotifPackages writes into slots 0 to 5 and that
     * writeBubblesStandardNotifs sends with each slot's configuration.
     */
    protected static final String NOTIF_BUBBLES_ONLY_1_TXT = "com.cyrara.1";
    protected static final String NOTIF_BUBBLES_ONLY_2_TXT = "com.cyrara.2";
    protected static final String NOTIF_BUBBLES_ONLY_3_TXT = "com.cyrara.3";
    protected static final String NOTIF_BUBBLES_SUGGESTED_1_TXT_INCOMING_CALL = "com.cyrara.incomingcall";
    protected static final String NOTIF_BUBBLES_SUGGESTED_2_TXT_MISSED_CALL = "com.cyrara.missedcall";
    protected static final String NOTIF_BUBBLES_SUGGESTED_3_TXT_SMS = "com.cyrara.sms";

    /**
     * Slot numbers are both indexes into Bubbles.instance.packages and the slot numbers passed to
     * BleDatas. Each ID above is stored at the index of the same name.
     */
    protected static final int NOTIF_BUBBLES_ONLY_1 = 0;
    protected static final int NOTIF_BUBBLES_ONLY_2 = 1;
    protected static final int NOTIF_BUBBLES_ONLY_3 = 2;
    protected static final int NOTIF_BUBBLES_SUGGESTED_1_INCOMING_CALL = 3;
    protected static final int NOTIF_BUBBLES_SUGGESTED_2_MISSED_CALL = 4;
    protected static final int NOTIF_BUBBLES_SUGGESTED_3_SMS = 5;

    protected NotifHandler() throws BubblesException {
        ML.e("SDK", "Create Notifications Handler.");
    }

    protected void enableNotifs() throws BubblesException {
        ML.e("SDK", "Ask user to enable Notifications...");

        boolean isServiceRunning = isNotificationServiceRunning();
        // When access is missing, the user is sent to ActivateNotificationsActivity and no result
        // is reported here. When access is present, the listener hears true at once.
        if (!isServiceRunning) {

            Bubbles.instance.ctx.startActivity(new Intent(Bubbles.instance.ctx, ActivateNotificationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else

            Bubbles.instance.bi.onEnableNotif(true);
    }

    protected boolean isNotificationServiceRunning() {
        ContentResolver contentResolver = Bubbles.instance.ctx.getContentResolver();
        // Reads the secure setting that lists enabled notification listener components. It is null
        // when none are set, which counts as not running.
        String enabledNotificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners");
        String packageName = Bubbles.instance.ctx.getPackageName();

        // check to see if the enabledNotificationListeners String contains our package name
        boolean isServiceRunning =  (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName));
        // This is a substring test for the package name anywhere in the list, not a comparison per
        // component.
        return isServiceRunning;
    }

    protected static void setupDefaultStdNotifPackages() {

        // Each call allocates a fresh 13-entry array and drops any IDs set earlier. Six entries
        // are the standard slots and seven are user slots, so every Bubbles.NOTIF_USER_* value
        // must index within the 13 entries.
        Bubbles.instance.packages = new String[13];
        Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_1] = NOTIF_BUBBLES_ONLY_1_TXT;
        Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_2] = NOTIF_BUBBLES_ONLY_2_TXT;
        Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_3] = NOTIF_BUBBLES_ONLY_3_TXT;
        Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_1_INCOMING_CALL] = NOTIF_BUBBLES_SUGGESTED_1_TXT_INCOMING_CALL;
        Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_2_MISSED_CALL] = NOTIF_BUBBLES_SUGGESTED_2_TXT_MISSED_CALL;
        Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_3_SMS] = NOTIF_BUBBLES_SUGGESTED_3_TXT_SMS;

        Bubbles.instance.packages[Bubbles.NOTIF_USER_1] = "com.cyrara.user_1";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_2] = "com.cyrara.user_2";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_3] = "com.cyrara.user_3";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_4] = "com.cyrara.user_4";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_5] = "com.cyrara.user_5";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_6] = "com.cyrara.user_6";
        Bubbles.instance.packages[Bubbles.NOTIF_USER_7] = "com.cyrara.user_7";
    }

    /**
     * Compares appID exactly and case-sensitively against every slot. After default setup,
     * "com.cyrara.sms" returns true at slot 5, while "com.cyrara" returns false. Null or empty
     * input, or a missing or empty array, returns false.
     */
    protected static boolean packagesContains(String appID) {

        if (appID == null || appID.isEmpty() || Bubbles.instance.packages == null || Bubbles.instance.packages.length == 0)
            return false;

        for (String packageName : Bubbles.instance.packages) {
            if (packageName.equals(appID))
                return true;
        }
        return false;
    }

    protected static void writeBubblesStandardNotifs(boolean bubblesOnly, boolean bubblesSuggested) {

        // For each enabled group, queues each slot's color entry and then its app ID entry, in
        // slot order. The app IDs are read from packages, so the defaults must already be set up.
        // Slots 0 to 2 get red, green and blue with glowing off and identical numeric arguments.
        if (bubblesOnly) {
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_ONLY_1, Bubbles.COLOR_RED, Bubbles.GLOWING_OFF, 100, 100, 12, false));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_ONLY_1, Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_1]));

            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_ONLY_2, Bubbles.COLOR_GREEN, Bubbles.GLOWING_OFF, 100, 100, 12, false));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_ONLY_2, Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_2]));

            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_ONLY_3, Bubbles.COLOR_BLUE, Bubbles.GLOWING_OFF, 100, 100, 12, false));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_ONLY_3, Bubbles.instance.packages[NOTIF_BUBBLES_ONLY_3]));
        }

        if (bubblesSuggested) {
            // Incoming call glows fast blue with TTL_ENDLESS and the last flag true. Missed call
            // glows medium cyan and SMS glows slow orange, both passing 60 where the incoming call
            // passes TTL_ENDLESS.
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_SUGGESTED_1_INCOMING_CALL, Bubbles.COLOR_BLUE, Bubbles.GLOWING_FAST, 30, 100, Bubbles.TTL_ENDLESS, true));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_SUGGESTED_1_INCOMING_CALL, Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_1_INCOMING_CALL]));

            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_SUGGESTED_2_MISSED_CALL, Bubbles.COLOR_CYAN, Bubbles.GLOWING_MEDIUM, 30, 100, 60, false));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_SUGGESTED_2_MISSED_CALL, Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_2_MISSED_CALL]));

            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifColor(NOTIF_BUBBLES_SUGGESTED_3_SMS, Bubbles.COLOR_ORANGE, Bubbles.GLOWING_SLOW, 30, 100, 60, false));
            Bubbles.instance.bleHandler.addDatas(BleDatas.writeStandardNotifAppID(NOTIF_BUBBLES_SUGGESTED_3_SMS, Bubbles.instance.packages[NOTIF_BUBBLES_SUGGESTED_3_SMS]));
        }
    }
}
