/*
 * With no Bubble in range, the configuration tile leads to the discover screen, and its Retour
 * button goes back to the main screen.
 */
package com.cyrara.service.config;

import android.view.ViewGroup;

import com.cyrara.app.R;
import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Host;

import org.junit.Test;

public class DiscoverTest extends ConfigRun {
    @Test
    public void withNoBubbleInRangeTheDiscoverScreenLeadsBack() throws Exception {
        // Only home() is called, so no Bubble is put in range.
        home();
        ((ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(0)).getChildAt(2).performClick();
        Host.runUntil(() -> Host.current() instanceof DiscoverScreen, 60);
        Host.click("Retour");
        Host.runUntil(() -> Host.current() instanceof MainActivity, 10);
    }
}
