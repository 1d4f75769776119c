/*
 * Meets the Bubble with minor 0005 and checks that HybridService opens and that the backend holds
 * a subscription to service 3 for the device.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertTrue;

import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.hybrid.HybridService;

import org.junit.Test;

public class ServiceScenarioTest extends RunOnPhone {
    @Test
    public void aServiceScenarioSubscribesTheDeviceThenOpensTheService() throws Exception {
        meet("0005");
        Host.runUntil(() -> Host.current() instanceof HybridService, 60);
        // The subscriptions are looked up by the device id the app keeps in Const.deviceID.
        assertTrue(backend.subscriptions.get(Const.deviceID).contains("3"));
    }
}
