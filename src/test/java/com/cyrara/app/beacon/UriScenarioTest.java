/*
 * Meets the Bubble with minor 0003 and checks the app sends its geo URI out of itself and confirms
 * the scenario once.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class UriScenarioTest extends RunOnPhone {
    @Test
    public void aUriScenarioOpensItsUri() throws Exception {
        meet("0003");
        // Waits on the list of outgoing intents, as this scenario opens no screen of the app.
        Host.runUntil(() -> !Host.external.isEmpty(), 60);
        assertEquals("geo:48.8606,2.3376", lastOutside().getDataString());
        assertEquals(1, backend.confirmed.size());
    }
}
