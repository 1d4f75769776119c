package com.cyrara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Backend;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A run of the app on the host's phone, from the launcher to home. The tests that meet Bubbles
 * have a class each: each class runs in a process of its own, as the SDK keeps its state in
 * static fields.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class RunOnPhone {
    protected Backend backend;
    protected BubbleDevice bubble;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    protected void home() throws Exception {
        backend = Host.start();
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        Host.run(1000);
    }

    /** Home, then a Bubble whose beacon has the given minor comes in range. */
    protected void meet(String minor) throws Exception {
        home();
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:" + minor.substring(0, 2) + ":" + minor.substring(2)));
    }

    /** Home, then the app in the background meets the Bubble of the web view scenario: its notification. */
    protected Notification notificationInTheBackground() throws Exception {
        home();
        Host.home();
        Host.bubbles.add(new BubbleDevice("F3:07:00:42:00:04"));
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 90);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The last intent the app sent out of itself. */
    protected static Intent lastOutside() {
        return Host.external.get(Host.external.size() - 1);
    }

    /** The standard notification triggers the bubble received, as "on/off:MD5 of the app id". */
    protected List<String> triggers() {
        List<String> list = new ArrayList<>();
        for (byte[] written : new ArrayList<>(bubble.notifications))
            list.add(written[0] + ":" + BubbleDevice.hex(Arrays.copyOfRange(written, 1, 17)));
        return list;
    }

    protected static String trigger(boolean on, String appId) {
        try {
            return (on ? 1 : 0) + ":" + BubbleDevice.hex(MessageDigest.getInstance("MD5").digest(appId.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Bubble comes in range, and a scan finds it. */
    protected void bubbleInRange(String address) throws Exception {
        bubble = new BubbleDevice(address);
        Host.bubbles.add(bubble);
        Host.runUntil(() -> Const.bubblesList.contains(address), 30);
    }
}
