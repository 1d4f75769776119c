package com.cyrara.service.config;

import android.view.ViewGroup;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

/** The configuration service, opened from its home tile with a Bubble in range. */
public abstract class ConfigRun extends RunOnPhone {
    protected static final String ADDRESS = "F3:07:00:42:00:A8";

    /** With the other Bubbles given in range too. */
    protected void openConfig(String... others) throws Exception {
        home();
        for (String other : others)
            Host.bubbles.add(new BubbleDevice(other));
        bubbleInRange(ADDRESS);
        // The service opens once the stats runs that follow the scan are over.
        Host.runUntil(() -> Host.bubbles.stream().allMatch(b -> b.statsDeleted > 0) && !Const.bubbles.isSending(), 60);
        Host.run(3000);
        ((ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(0)).getChildAt(2).performClick();
    }

    protected void pin(String digits) throws Exception {
        Host.type(R.id.pin_edit, digits);
        Host.run(1200);
    }
}
