/*
 * Turns phone-call state broadcasts and incoming SMS into standard notifications queued on
 * Bubbles.instance.bleHandler, so it needs a built Bubbles instance with BLE on. Call states are
 * mapped to TelephonyManager codes and debounced against the static lastState. Ringing queues the
 * incoming-call notification with priority true. Ringing followed by off-hook queues it again with
 * priority false. Ringing followed by idle does the same and then adds the missed-call
 * notification with priority true. An SMS queues the SMS notification with priority true.
 */
package com.cyrara.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class HandleBroadcastReceivers extends BroadcastReceiver {

    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each value stays null when the intent or its extras are missing, so every branch below
        // only runs on data that is present.
        Bundle extras = null;
        String state = null;
        String action = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        if (intent != null) {
            action = intent.getAction();
        }
        if (extras != null) {
            state = extras.getString(TelephonyManager.EXTRA_STATE);
        }
        // The presence of EXTRA_STATE is what marks a call-state broadcast; the action itself is
        // not checked on this branch.
        if (state != null) {
            String phoneNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A state string matching none of the three constants falls back to IDLE.
            int stateCall = TelephonyManager.CALL_STATE_IDLE;
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                stateCall = TelephonyManager.CALL_STATE_IDLE;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                stateCall = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                stateCall = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, stateCall, phoneNumber);
        } else if (action != null && action.equals(ACTION_SMS_RECEIVED) && extras != null) {
            try {
                // "pdus" is the extra name for SMS_RECEIVED. Only the first PDU is read, and one
                // notification is queued per broadcast.
                Object[] pdusObj = (Object[]) extras.get("pdus");
                if (pdusObj != null) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
                    // This overwrites the number kept for call handling, so a later onMissedCall
                    // or onIncomingCallEnded receives this sender.
                    savedNumber = currentMessage.getDisplayOriginatingAddress();
                    String packageName = NotifHandler.NOTIF_BUBBLES_SUGGESTED_3_TXT_SMS;
                    boolean priority = true;
                    Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(priority, packageName));
                }
            } catch (Exception e) {
                ML.e("HandleBroadcastReceivers", "Exception : "+e);
            }
        }
    }

    /**
     * Kept static because a manifest-declared receiver gets a new object for each broadcast, so
     * instance fields would not survive between calls.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static String savedNumber;

    protected void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state are ignored. For example, IDLE then RINGING calls
        // onIncomingCallStarted, a second RINGING is dropped, and IDLE then calls onMissedCall.
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                savedNumber = number;
                onIncomingCallStarted(context, number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ringing call answered
                    onIncomingCallEnded(context, savedNumber);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber);
                }
                break;
        }
        // Updated only after the switch, so each case can still compare against the previous
        // state.
        lastState = state;
    }

    protected void onIncomingCallStarted(Context ctx, String number) {
        ML.e("BR", "onIncomingCallStarted");
        String packageName = NotifHandler.NOTIF_BUBBLES_SUGGESTED_1_TXT_INCOMING_CALL;
        boolean priority = true;
        // Priority true raises the incoming-call notification while the phone rings.
        Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(priority, packageName));
    }

    protected void onIncomingCallEnded(Context ctx, String number) {
        ML.e("BR", "onIncomingCallEnded");
        String packageName = NotifHandler.NOTIF_BUBBLES_SUGGESTED_1_TXT_INCOMING_CALL;
        // Same package name with priority false, queued once the call is picked up.
        boolean priority = false;
        Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(priority, packageName));
    }

    protected void onMissedCall(Context ctx, String number) {
        ML.e("BR", "onMissedCall | disable");
        String packageName = NotifHandler.NOTIF_BUBBLES_SUGGESTED_1_TXT_INCOMING_CALL;
        boolean priority = false;
        // First drops the incoming-call priority, then raises the missed-call notification, in
        // that order.
        Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(priority, packageName));
        packageName = NotifHandler.NOTIF_BUBBLES_SUGGESTED_2_TXT_MISSED_CALL;
        priority = true;
        Bubbles.instance.bleHandler.addDatas(BleDatas.sendStandardNotif(priority, packageName));
    }
}
