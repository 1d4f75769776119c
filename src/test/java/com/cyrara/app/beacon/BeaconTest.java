package com.cyrara.app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.cyrara.app.R;
import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Backend;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.cyrara.service.hybrid.HybridService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BeaconTest {
    private Backend backend;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /** Home, then a Bubble whose beacon has the given minor comes in range. */
    private void meet(String minor) throws Exception {
        backend = Host.start();
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        Host.run(1000);
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:" + minor.substring(0, 2) + ":" + minor.substring(2)));
    }

    private Intent lastOutside() {
        return Host.external.get(Host.external.size() - 1);
    }

    @Test
    public void anImageScenarioShowsTheImageAndFollowsItsUriAction() throws Exception {
        meet("0001");
        Host.runUntil(() -> Host.current() instanceof ImageBeaconActivity, 60);
        assertEquals("ENTER", backend.scenarioCalls.get(0).get("event"));
        assertEquals("0001", backend.scenarioCalls.get(0).get("minor"));
        Host.runUntil(() -> ((ImageView) Host.current().findViewById(R.id.image)).getDrawable() != null, 10);
        Host.current().findViewById(R.id.image).performClick();
        Host.step();
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals(backend.url() + "beacon/offer.html", lastOutside().getDataString());
    }

    @Test
    public void anImageScenarioWithAWebViewActionOpensThePage() throws Exception {
        meet("0002");
        Host.runUntil(() -> Host.current() instanceof ImageBeaconActivity, 60);
        Host.runUntil(() -> ((ImageView) Host.current().findViewById(R.id.image)).getDrawable() != null, 10);
        Host.current().findViewById(R.id.image).performClick();
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 10);
        assertEquals(backend.url() + "beacon/offer.html", shadowOf((android.webkit.WebView) Host.current().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void aUriScenarioOpensItsUri() throws Exception {
        meet("0003");
        Host.runUntil(() -> !Host.external.isEmpty(), 60);
        assertEquals("geo:48.8606,2.3376", lastOutside().getDataString());
        assertEquals(1, backend.confirmed.size());
    }

    @Test
    public void aWebViewScenarioOpensItsPage() throws Exception {
        meet("0004");
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 60);
        assertEquals(backend.url() + "beacon/offer.html", shadowOf((android.webkit.WebView) Host.current().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(1, backend.confirmed.size());
    }

    @Test
    public void aServiceScenarioSubscribesTheDeviceThenOpensTheService() throws Exception {
        meet("0005");
        Host.runUntil(() -> Host.current() instanceof HybridService, 60);
        assertTrue(backend.subscriptions.get(Const.deviceID).contains("3"));
    }

    @Test
    public void aScenarioWithoutItsUriIsRefused() throws Exception {
        meet("0006");
        Host.runUntil(() -> !backend.scenarioCalls.isEmpty(), 60);
        Host.run(2000);
        assertTrue(Host.current() instanceof MainActivity);
        assertTrue(backend.confirmed.isEmpty());
    }

    @Test
    public void inTheBackgroundTheNotificationOpensTheScenario() throws Exception {
        backend = Host.start();
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        Host.run(1000);
        Host.home();
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:00:04"));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 90);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Le programme du soir", shadowOf(notification).getContentText());
        assertNull(Host.external.isEmpty() ? null : Host.external);
        notification.contentIntent.send();
        Host.runUntil(() -> Host.current() instanceof WebViewBeaconActivity, 10);
        assertEquals(1, backend.confirmed.size());
    }
}
