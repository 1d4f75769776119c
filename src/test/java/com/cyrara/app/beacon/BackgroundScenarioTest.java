/*
 * Meets the web view scenario's Bubble with the app in the background, then checks the
 * notification's text. Sending its content intent must open WebViewBeaconActivity and leave
 * exactly one confirmation on the backend.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class BackgroundScenarioTest extends RunOnPhone {
    @Test
    public void inTheBackgroundTheNotificationOpensTheScenario() throws Exception {
        Notification notification = notificationInTheBackground();
        assertEquals("Le programme du soir", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 10);
        assertEquals(1, backend.confirmed.size());
    }
}
