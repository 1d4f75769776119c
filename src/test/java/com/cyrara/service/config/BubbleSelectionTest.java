/*
 * With a second Bubble (…00B0) in range beside the default one, the selection screen lists both.
 * Picking one makes it the configuration target, and its PIN claims it. After the stats run that
 * follows, it is still the chosen Bubble.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cyrara.app.R;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.config.utils.ConstConfig;

import org.junit.Test;

public class BubbleSelectionTest extends ConfigRun {
    @Test
    public void withTwoBubblesInRangeThePickedOneIsClaimedWhileScansRun() throws Exception {
        openConfig("F3:07:00:42:00:B0");
        Host.runUntil(() -> Host.current() instanceof BubbleSelectionScreen, 90);
        assertEquals(2, ((ListView) Host.current().findViewById(R.id.list_view)).getAdapter().getCount());
        Host.click("Bubble 00B0");
        Host.runUntil(() -> Host.current() instanceof PinScreen, 10);
        assertEquals("F3:07:00:42:00:B0", ConstConfig.bubble);

        // Index 0 is the …00B0 Bubble, because openConfig adds the extra addresses before calling
        // bubbleInRange(ADDRESS).
        BubbleDevice picked = Host.bubbles.get(0);
        listening();
        // The PIN is the last two address bytes divided by 8: 0x00B0 = 176, 176 / 8 = 22, typed as
        // "0022".
        pin(String.format("%04d", picked.pin()));
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 30);
        assertEquals(1, picked.phoneSlot);
        // The default Bubble was never claimed, so its slot stays 0.
        assertEquals(0, bubble.phoneSlot);
        // The stats run that follows, which ends on the other Bubble, gives back the one picked.
        int runs = bubble.statsDeleted;
        // The deletion count is captured first, so only a stats run that ends after the claim
        // satisfies the wait.
        Host.runUntil(() -> bubble.statsDeleted > runs && !Const.bubbles.isScanning(), 60);
        assertEquals(picked.address, Const.bubbles.getChosenBubble());
    }
}
