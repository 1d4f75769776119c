/*
 * Meets the Bubble with minor 0004 and checks three things: WebViewBeaconActivity opens, its web
 * view loads the offer page of the test backend, and the backend records one confirmation.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class WebViewScenarioTest extends RunOnPhone {
    @Test
    public void aWebViewScenarioOpensItsPage() throws Exception {
        meet("0004");
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 60);
        assertEquals(backend.url() + "beacon/offer.html", shadowOf((android.webkit.WebView) Host.current().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(1, backend.confirmed.size());
    }
}
