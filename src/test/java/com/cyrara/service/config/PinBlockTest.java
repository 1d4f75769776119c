/*
 * Enters a wrong PIN five times and checks that the field shows the five-minute lock message. The
 * lock must hold after the app is left and reopened, so the Bubble's right PIN is refused too, the
 * PIN screen stays and phoneSlot stays 0.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.host.Host;

import org.junit.Test;

public class PinBlockTest extends ConfigRun {
    @Test
    public void theFifthWrongPinBlocksTheFieldEvenAfterAVisitElsewhere() throws Exception {
        openConfig();
        Host.runUntil(() -> Host.current() instanceof PinScreen, 60);
        for (int i = 0; i < 5; i++)
            pin("1234");
        assertEquals("Trop d'essais : réessayez dans cinq minutes", ((TextView) Host.current().findViewById(R.id.pin_validation_text)).getText().toString());
        Host.home();
        Host.comeBack();
        // %04d pads the Bubble's PIN to four digits, like the wrong PIN typed above: 42 is typed
        // as "0042".
        pin(String.format("%04d", bubble.pin()));
        assertEquals("blocked: even the right PIN is not taken", "Trop d'essais : réessayez dans cinq minutes",
                ((TextView) Host.current().findViewById(R.id.pin_validation_text)).getText().toString());
        assertTrue(Host.current() instanceof PinScreen);
        assertEquals(0, bubble.phoneSlot);
    }
}
