/*
 * Chooses a private usage with notifications and checks the usage Backend recorded for the Bubble,
 * the config entries written to the Bubble and the notification-listener access granted. It then
 * goes back, picks no service, and checks that the recorded usage is replaced.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.cyrara.app.R;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;

import org.junit.Test;

public class UsageTest extends ConfigRun {
    @Test
    public void aPrivateUsageWithNotificationsConfiguresTheBubble() throws Exception {
        toCaracs("Usage privé", "Notifications");
        // Backend.bubbleType stores usage_type + "/" + usage_service under the MAC address with
        // colons removed and lowercased.
        assertEquals("PRIVATE/NOTIFICATION", backend.bubbleUsages.get("f307004200a8"));
        // The periods, the default period, the schedule and the notification apps of stubs/data.
        assertEquals("060000FFFFFF", BubbleDevice.hex(bubble.config.get("060000")).substring(0, 12));
        assertEquals("07000000", BubbleDevice.hex(bubble.config.get("070000")));
        assertTrue(bubble.config.containsKey("080600"));
        assertTrue(bubble.config.containsKey("0D0100"));
        assertTrue("the notification access was given", Settings.Secure.getString(Host.app().getContentResolver(),
                "enabled_notification_listeners").contains("com.cyrara.sdk.NotificationListener"));

        // Back on the choice, another one is taken.
        Host.current().onBackPressed();
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 10);
        Host.click("Usage privé");
        Host.run(600);
        Host.click("Aucun service");
        Host.runUntil(() -> Host.current() instanceof CaracsScreen, 60);
        // The same address key is written again, so the second choice replaces the first.
        assertEquals("PRIVATE/NONE", backend.bubbleUsages.get("f307004200a8"));

        Host.current().findViewById(R.id.green_button).performClick();
        Host.runUntil(() -> Host.current() instanceof DefaultPeriodScreen, 10);
    }
}
