package com.cyrara.service.config;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.cyrara.app.R;
import com.cyrara.host.Host;
import com.cyrara.service.config.utils.ConstConfig;

import org.junit.Test;

public class BubbleSelectionTest extends ConfigRun {
    @Test
    public void withTwoBubblesInRangeOneIsPicked() throws Exception {
        openConfig("F3:07:00:42:00:B0");
        Host.runUntil(() -> Host.current() instanceof BubbleSelectionScreen, 90);
        assertEquals(2, ((ListView) Host.current().findViewById(R.id.list_view)).getAdapter().getCount());
        Host.click("Bubble 00B0");
        Host.runUntil(() -> Host.current() instanceof PinScreen, 10);
        assertEquals("F3:07:00:42:00:B0", ConstConfig.bubble);
    }
}
