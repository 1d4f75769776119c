/*
 * Feeds GPS fixes through Robolectric's location manager and checks they reach
 * Const.mCurrentLocation in fast mode, in slow mode, and after location was turned off. It then
 * checks that a boot broadcast starts LocationService alone. Once that service is destroyed, a new
 * fix must no longer change the location.
 */
package com.cyrara.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationTest extends RunOnPhone {
    @Test
    public void locationFixesReachTheAppInFastAndSlowModeAndAfterTheSettingsPrompt() throws Exception {
        home();
        Bubbles.enableLocationFastMode();
        // Half a second lets the mode switch take effect before the fix is sent.
        Host.run(500);
        fix(48.85, 2.35);
        Host.runUntil(() -> Const.mCurrentLocation != null && Const.mCurrentLocation.getLatitude() == 48.85, 10);

        Bubbles.enableLocationSlowMode();
        Host.run(500);
        fix(48.86, 2.34);
        Host.runUntil(() -> Const.mCurrentLocation.getLatitude() == 48.86, 10);

        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        Bubbles.enableLocationFastMode();
        // Location was turned off, so fast mode must get it enabled again before the next fix can
        // arrive.
        Host.runUntil(() -> manager.isLocationEnabled(), 10);
        Host.run(500);
        fix(48.87, 2.33);
        Host.runUntil(() -> Const.mCurrentLocation.getLatitude() == 48.87, 10);

        // Cleared so the list holds only what the boot broadcast starts.
        Host.started.clear();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app().getPackageName()));
        Host.run(100);
        assertEquals("after a reboot", "[" + LocationService.class.getName() + "]", Host.started.toString());

        // The service destroyed, fixes reach the app no more.
        Bubbles.enableLocationFastMode();
        Host.run(500);
        Robolectric.buildService(LocationService.class).create().destroy();
        fix(48.88, 2.32);
        Host.run(1000);
        // The fix at 48.88 is dropped: the latitude is still 48.87, from the third fix.
        assertEquals(48.87, Const.mCurrentLocation.getLatitude(), 0);
    }
}
