/*
 * Sends the background notification's content intent while the splash counts as not finished. The
 * app must pass through SplashActivity first and only then open WebViewBeaconActivity.
 */
package com.cyrara.app.beacon;

import android.app.Notification;

import com.cyrara.app.RunOnPhone;
import com.cyrara.app.main.SplashActivity;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import org.junit.Test;

public class ReplayScenarioTest extends RunOnPhone {
    @Test
    public void aScenarioOpenedBeforeTheSplashIsReplayedAfterIt() throws Exception {
        Notification notification = notificationInTheBackground();
        // As after the system restarted the app's process: its splash has not run yet.
        Const.splashActivityIsFinishedSuccessfully = false;
        notification.contentIntent.send();
        Host.runUntil(() -> Host.current() instanceof SplashActivity, 10);
        // This wait is longer than the one above, as it spans the whole splash before the scenario
        // is opened.
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 30);
    }
}
