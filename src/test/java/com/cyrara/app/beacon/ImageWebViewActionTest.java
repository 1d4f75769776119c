/*
 * Follows the same path as the 0001 image scenario, but with minor 0002, whose image click must
 * open WebViewBeaconActivity. The test checks the URL its web view last loaded, the offer page of
 * the test backend.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class ImageWebViewActionTest extends RunOnPhone {
    @Test
    public void anImageScenarioWithAWebViewActionOpensThePage() throws Exception {
        meet("0002");
        Host.runUntil(() -> Host.current() instanceof ImageBeaconActivity, 60);
        // Waits for the drawable, as the click is only meaningful on a loaded image.
        Host.runUntil(() -> ((ImageView) Host.current().findViewById(R.id.image)).getDrawable() != null, 10);
        Host.current().findViewById(R.id.image).performClick();
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 10);
        assertEquals(backend.url() + "beacon/offer.html", shadowOf((android.webkit.WebView) Host.current().findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
