package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;

import org.junit.Test;

public class BackgroundScenarioTest extends RunOnPhone {
    @Test
    public void inTheBackgroundTheNotificationOpensTheScenario() throws Exception {
        home();
        Host.home();
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:00:04"));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 90);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Le programme du soir", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 10);
        assertEquals(1, backend.confirmed.size());
    }
}
