/*
 * Puts a Bubble in range, then posts two notifications to the app's NotificationListener, one from
 * com.other.app and one from com.cyrara.user_1. Only the second must reach the Bubble, written as
 * "on" followed by the MD5 of that package name.
 */
package com.cyrara.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationListenerTest extends RunOnPhone {
    private static final String ADDRESS = "F3:07:00:42:00:09";

    @Test
    public void aNotificationOfAnAppOfTheTableReachesTheBubbleInRange() throws Exception {
        home();
        bubbleInRange(ADDRESS);
        // Notifications are posted only after the Bubble has had its stats deleted at least once.
        Host.runUntil(() -> bubble.statsDeleted > 0, 30);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification notification = new Notification.Builder(Host.app(), "messages").setContentText("Bonjour").build();
        listener.onNotificationPosted(new StatusBarNotification("com.other.app", "com.other.app", 1, null, Process.myUid(), 0, 0, notification, Process.myUserHandle(), 0));
        listener.onNotificationPosted(new StatusBarNotification("com.cyrara.user_1", "com.cyrara.user_1", 2, null, Process.myUid(), 0, 0, notification, Process.myUserHandle(), 0));
        Host.runUntil(() -> !triggers().isEmpty(), 30);
        // Two more seconds give a second trigger time to arrive if one were sent, so a count of 1
        // means the other app was left out.
        Host.run(2000);
        assertEquals(1, triggers().size());
        assertEquals(trigger(true, "com.cyrara.user_1"), triggers().get(0));
    }
}
