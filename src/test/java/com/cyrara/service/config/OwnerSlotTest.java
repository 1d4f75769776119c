/*
 * With both owner slots already named, the PIN opens a dialog asking which owner to replace. A
 * first attempt fails because the backend does not know the phone's device. The test checks the
 * toast, the hidden progress bar and the unset owner flag, then restores the device. A second
 * attempt replaces slot 2 on the Bubble and in the backend, and leaves slot 1 as it was.
 */
package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.config.utils.ConstConfig;

import org.junit.Test;
import java.util.Map;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OwnerSlotTest extends ConfigRun {
    @Test
    public void withBothSlotsTakenThePickedOneIsOverwrittenAgainAfterARefusal() throws Exception {
        openConfig();
        bubble.owners[1] = "Alice";
        bubble.owners[2] = "Bob";
        Host.runUntil(() -> Host.current() instanceof PinScreen, 60);
        // The server refuses the owner first: the PIN can be typed again.
        Map<String, String> device = backend.devices.remove(Const.deviceID);
        pin(String.format("%04d", bubble.pin()));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.owner2)).getText().toString());
        // Choosing the second row targets Bob's slot, slot 2.
        dialog.findViewById(R.id.owner_2_ll).performClick();
        Host.runUntil(() -> "Appareil inconnu".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertEquals(View.GONE, Host.current().findViewById(R.id.progress_bar).getVisibility());
        assertFalse("the refused owner is not marked as one", ConstConfig.bubbles.get(ConstConfig.bubble).isOwner);
        backend.devices.put(Const.deviceID, device);

        pin(String.format("%04d", bubble.pin()));
        // Comparing against the first dialog makes the wait end only when a new dialog shows, not
        // on the one already dismissed.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing(), 10);
        assertEquals("Bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.owner2)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.owner_2_ll).performClick();
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 30);
        // Slot 1 keeps its name, because only slot 2 was overwritten.
        assertEquals("Alice", bubble.owners[1]);
        assertEquals(2, bubble.phoneSlot);
        assertEquals(Const.deviceID, backend.bubbleOwners.get("f307004200a8").get("2"));
    }
}
