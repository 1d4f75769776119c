package com.cyrara.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Host;

import org.junit.Test;

public class StatsBrokerAwayTest extends RunOnPhone {
    private static final String ADDRESS = "F3:07:00:42:00:09";

    @Test
    public void aStatsRunWithTheBrokerAwayFailsAndKeepsTheStats() throws Exception {
        home();
        System.setProperty("cyrara.amqp.url", "amqp://guest:guest@127.0.0.1:1");
        bubbleInRange(ADDRESS);
        Host.runUntil(() -> Host.current().findViewById(R.id.stats_rl).getVisibility() == View.VISIBLE, 60);
        assertEquals("0", ((TextView) Host.current().findViewById(R.id.stats_txt_1)).getText().toString());
        assertEquals("1", ((TextView) Host.current().findViewById(R.id.stats_txt_2)).getText().toString());
        assertEquals("the stats stay on the device", 0, bubble.statsDeleted);
    }
}
