/*
 * Opens the configuration on the default Bubble, types a wrong PIN, and checks the retry message.
 * It then types the right PIN and checks that the claim lands in slot 1 on the Bubble and in the
 * backend.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.config.utils.ConstConfig;

import org.junit.Test;

public class ClaimTest extends ConfigRun {
    @Test
    public void thePinOfTheBubbleClaimsItAfterAWrongOne() throws Exception {
        openConfig();
        Host.runUntil(() -> Host.current() instanceof PinScreen, 60);
        assertEquals("Bubble 00A8", ((TextView) Host.current().findViewById(R.id.bubble_name)).getText().toString());

        // The right PIN is 0xA8 = 168, 168 / 8 = 21, so "1234" is always wrong here.
        pin("1234");
        assertEquals("Code PIN incorrect, encore 4 essai(s)", ((TextView) Host.current().findViewById(R.id.pin_validation_text)).getText().toString());

        pin(String.format("%04d", bubble.pin()));
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 30);
        assertEquals(1, bubble.phoneSlot);
        assertTrue(bubble.owners[1].length() > 0);
        // The backend keys Bubbles by their lowercase address without colons, and owners by slot
        // number as a string.
        assertEquals(Const.deviceID, backend.bubbleOwners.get("f307004200a8").get("1"));
        assertEquals(ADDRESS, ConstConfig.bubble);
    }
}
