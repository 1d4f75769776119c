package com.cyrara.app.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.cyrara.app.RunOnPhone;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;

public class ReplayScenarioTest extends RunOnPhone {
    @Test
    public void aScenarioOpenedBeforeTheSplashIsReplayedAfterIt() throws Exception {
        home();
        Host.home();
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:00:04"));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 90);
        // As after the system restarted the app's process: its splash has not run yet.
        Const.splashActivityIsFinishedSuccessfully = false;
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Host.runUntil(() -> Host.current() instanceof SplashActivity, 10);
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 30);
    }
}
