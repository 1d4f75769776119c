package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OwnerSlotTest extends ConfigRun {
    @Test
    public void withBothSlotsTakenThePickedOneIsOverwritten() throws Exception {
        openConfig();
        bubble.owners[1] = "Alice";
        bubble.owners[2] = "Bob";
        Host.runUntil(() -> Host.current() instanceof PinScreen, 60);
        pin(String.format("%04d", bubble.pin()));
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.owner2)).getText().toString());
        dialog.findViewById(R.id.owner_2_ll).performClick();
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 30);
        assertEquals("Alice", bubble.owners[1]);
        assertEquals(2, bubble.phoneSlot);
        assertEquals(Const.deviceID, backend.bubbleOwners.get("f307004200a8").get("2"));
    }
}
