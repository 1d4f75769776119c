/*
 * Checks that the push token the app stored is the one sent to the backend with the device. After
 * the token is removed, a refresh started through the InstanceID intent must store it again.
 */
package com.cyrara.resource.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;

public class PushTest extends RunOnPhone {
    @Test
    public void aTokenRefreshRegistersAgain() throws Exception {
        home();
        String token = Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null);
        assertEquals("the token sent with the device", token, backend.devices.get(Const.deviceID).get("device[android][registration_id]"));

        // Removing the stored token first means the wait below only ends when the refresh writes
        // it again.
        Const.sharedPreferences.edit().remove(Const.BSP_REGISTRATION_ID_STRING).apply();
        Host.app().startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(Host.app().getPackageName()));
        Host.runUntil(() -> Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null) != null, 10);
        // The refresh yields the same token as before.
        assertEquals(token, Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null));
    }
}
