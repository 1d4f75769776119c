/*
 * Previews a colour swatch and then a glow level on an already claimed Bubble, reading back what
 * was written to its FA05 characteristic.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;

import com.cyrara.app.R;
import com.cyrara.host.Host;

import org.junit.Test;

public class DefaultPeriodTest extends ConfigRun {
    @Test
    public void theOwnerPreviewsAColourAndAGlowOnTheBubble() throws Exception {
        openConfig();
        // The Bubble reports slot 1 for this phone, and the test waits for the default-period
        // screen that follows.
        bubble.phoneSlot = 1;
        Host.runUntil(() -> Host.current() instanceof DefaultPeriodScreen, 60);
        Host.current().findViewById(R.id.scb_2_red).performClick();
        Host.runUntil(() -> bubble.ifNotification != null, 30);
        // The colour's red, green and blue first.
        assertEquals("FF0000", com.cyrara.host.BubbleDevice.hex(bubble.ifNotification).substring(0, 6));
        // The second click waits until the first write has been sent.
        Host.runUntil(() -> !com.cyrara.resource.utils.Const.bubbles.isSending(), 30);
        Host.current().findViewById(R.id.glowing_seek_bar_2).performClick();
        Host.runUntil(() -> bubble.ifNotification[5] == 2, 30);
    }
}
