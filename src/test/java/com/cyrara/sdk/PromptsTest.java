package com.cyrara.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.config.BubbleTypeConfirmationScreen;

import org.junit.Test;

/** The SDK's prompts: Bluetooth off, notification access (the location ones: StartTest, LocationTest). */
public class PromptsTest extends RunOnPhone {
    @Test
    public void thePromptsAnswerTheApp() throws Exception {
        home();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Const.waitForEnableBluetooth = true;
        Const.bubbles.enableBluetooth();
        Host.runUntil(() -> !Const.waitForEnableBluetooth, 10);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        BubbleTypeConfirmationScreen.waitForEnableNotifs = true;
        Const.bubbles.enableNotifs();
        Host.runUntil(() -> !BubbleTypeConfirmationScreen.waitForEnableNotifs, 10);
    }

}
