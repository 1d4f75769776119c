/*
 * Meets the Bubble with minor 0006 and checks that, after the backend's scenario call, the app
 * stays on MainActivity and confirms nothing.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertTrue;

import com.cyrara.app.RunOnPhone;
import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Host;

import org.junit.Test;

public class RefusedScenarioTest extends RunOnPhone {
    @Test
    public void aScenarioWithoutItsUriIsRefused() throws Exception {
        meet("0006");
        Host.runUntil(() -> !backend.scenarioCalls.isEmpty(), 60);
        // Two seconds after the call leave time for any screen to open, so still being on
        // MainActivity means the scenario was turned away.
        Host.run(2000);
        assertTrue(Host.current() instanceof MainActivity);
        assertTrue(backend.confirmed.isEmpty());
    }
}
