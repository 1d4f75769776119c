/*
 * Meets the Bubble with minor 0001, which leads to ImageBeaconActivity, and checks the ENTER
 * scenario call the backend got for that minor. A click on the loaded image must send an
 * ACTION_VIEW intent for the offer page out of the app.
 */
package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ImageView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class ImageScenarioTest extends RunOnPhone {
    @Test
    public void anImageScenarioShowsTheImageAndFollowsItsUriAction() throws Exception {
        meet("0001");
        Host.runUntil(() -> Host.current() instanceof ImageBeaconActivity, 60);
        assertEquals("ENTER", backend.scenarioCalls.get(0).get("event"));
        assertEquals("0001", backend.scenarioCalls.get(0).get("minor"));
        // The click is only made once the image view holds a drawable, so it acts on the loaded
        // image.
        Host.runUntil(() -> ((ImageView) Host.current().findViewById(R.id.image)).getDrawable() != null, 10);
        Host.current().findViewById(R.id.image).performClick();
        // One step lets the click's work run before the last outgoing intent is read.
        Host.step();
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals(backend.url() + "beacon/offer.html", lastOutside().getDataString());
    }
}
