package com.cyrara.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;

public class PhoneEventsTest extends RunOnPhone {
    private static final String ADDRESS = "F3:07:00:42:00:09";

    private static void call(String state) {
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(Host.app().getPackageName())
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void phoneCallsReachTheBubbleInRangeWhileItsScansRunEvenAfterOneBeforeAnyBubble() throws Exception {
        home();
        // Before any bubble is in range, a call fails at once and leaves the queue free.
        call(TelephonyManager.EXTRA_STATE_RINGING);
        Host.runUntil(() -> Const.bubbles.hasAbortedConnection() && !Const.bubbles.isSending(), 20);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        Host.run(200);
        Host.runUntil(() -> !Const.bubbles.isSending(), 30);
        // No Bubble is picked: the stats run leaves the one it read chosen.
        bubbleInRange(ADDRESS);
        Host.runUntil(() -> bubble.statsDeleted > 0, 30);
        // It rings while a scan that found the Bubble listens.
        listening();
        call(TelephonyManager.EXTRA_STATE_RINGING);
        Host.runUntil(() -> triggers().contains(trigger(true, "com.cyrara.incomingcall")), 30);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        Host.runUntil(() -> triggers().contains(trigger(true, "com.cyrara.missedcall")), 30);
        assertTrue(triggers().contains(trigger(false, "com.cyrara.incomingcall")));

        // An SMS (a 3GPP SMS-DELIVER PDU) lights the bubble too.
        Host.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").setPackage(Host.app().getPackageName())
                .putExtra("pdus", new Object[]{BubbleDevice.bytes("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")}));
        Host.runUntil(() -> triggers().contains(trigger(true, "com.cyrara.sms")), 30);

        // Out of range, the Bubble answers no more: the send of a call gives up, and the queue is free again.
        Host.runUntil(() -> !Const.bubbles.isSending(), 30);
        bubble.inRange = false;
        call(TelephonyManager.EXTRA_STATE_RINGING);
        Host.runUntil(() -> Const.bubbles.isSending(), 10);
        Host.runUntil(() -> !Const.bubbles.isSending(), 120);
        assertTrue(Const.bubbles.hasAbortedConnection());
    }
}
