/*
 * Checks the start of the app against the test backend in two ways. In the first, the catalogue is
 * served and the device is registered. In the second, the service list is refused with a 401 and
 * the start must still reach MainActivity, with no services.
 */
package com.cyrara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Backend;
import com.cyrara.host.Host;
import com.cyrara.resource.db.ServiceDB;
import com.cyrara.resource.utils.Const;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends RunOnPhone {
    @Test
    public void theStartReachesHomeWithTheCatalogueTheBackendServed() throws Exception {
        // Home, after the location prompt came and went: home resumes without having stopped.
        home();

        // The id the app saved in its preferences is the key the backend filed the device under,
        // and the push token must be among the fields it was sent.
        String deviceId = Const.sharedPreferences.getString("BSP_DEVICE_ID_STRING", null);
        assertNotNull("the device is registered with its push token",
                backend.devices.get(deviceId).get("device[android][registration_id]"));
        List<String> names = new ArrayList<>();
        for (ServiceDB service : Const.services)
            names.add(service.name + "=" + service.activated);
        // Each entry is written as name=activated, in the order of Const.services as the app built
        // it, so a change of order fails too.
        assertEquals(Arrays.asList("Recharge=true", "Ma Bubble=true", "Agenda=false", "PSG=false", "Taxi=false"), names);
        // The first row of the grid: the "+" tile and the two services the device is subscribed to.
        ViewGroup grid = (ViewGroup) Host.current().findViewById(R.id.services_layout);
        assertEquals(3, ((ViewGroup) grid.getChildAt(0)).getChildCount());
    }

    @Test
    public void withTheServicesRefusedAndNoneStoredTheStartStillReachesHome() throws Exception {
        backend = Host.start();
        // Routed after Host.start and before Host.launch, so the very first GET /service of this
        // run is already answered with the 401.
        backend.route("GET /service", r -> {
            throw new Backend.Status(401, "Session expirée");
        });
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        // Nothing was stored before the refusal, so Const.services stays empty instead of holding
        // an earlier catalogue.
        assertEquals(0, Const.services.size());
    }
}
