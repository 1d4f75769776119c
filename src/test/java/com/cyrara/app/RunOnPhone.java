package com.cyrara.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyrara.app.main.MainActivity;
import com.cyrara.host.Backend;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** Home with the catalogue's service of that id subscribed, then its tile, the first of the second row. */
    protected void openNewTile(String id) throws Exception {
        backend = Host.start();
        for (JsonElement service : backend.catalogue.getAsJsonArray("service"))
            if (service.getAsJsonObject().get("id").getAsString().equals(id))
                service.getAsJsonObject().addProperty("subscribed_by_default", true);
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        Host.run(1000);
        ((ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(1)).getChildAt(0).performClick();
    }

    /** The service's splash left and found again within its second: its service's screen opens once. */
    protected static void splashLeftAndFound(Class<?> splash, Class<?> service) throws Exception {
        Host.runUntil(() -> splash.isInstance(Host.current()), 10);
        Host.home();
        Host.comeBack();
        Host.runUntil(() -> service.isInstance(Host.current()), 10);
        Activity opened = Host.current();
        Host.run(1500);
        assertSame(opened, Host.current());
    }

    /** The page of the screen's web view, as its script calls the bridge: a message sent. */
    protected static void pageSends(String json) throws Exception {
        ((com.cyrara.service.hybrid.WebViewJavascriptBridge) shadowOf((WebView) Host.current().findViewById(R.id.web_view))
                .getJavascriptInterface("WebViewJavascriptBridgeAndroid")).send(json);
        Host.run(200);
    }

    /** Back pressed on a web service's screen; the page answers the handler that back calls. */
    protected static void backAnswered(String handler, String responseData) throws Exception {
        Host.current().onBackPressed();
        Host.run(200);
        Matcher id = Pattern.compile("\"handlerName\":\"" + handler + "\".*\"callbackId\":\"([^\"]+)\"").matcher(pageRan());
        assertTrue(pageRan(), id.find());
        pageSends("{\"responseId\":\"" + id.group(1) + "\",\"responseData\":" + responseData + "}");
        Host.runUntil(() -> Host.current() instanceof MainActivity, 10);
    }

    /** A location fix of the phone's GPS. */
    protected static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The last script the screen's web view ran. */
    protected static String pageRan() {
        return shadowOf((WebView) Host.current().findViewById(R.id.web_view)).getLastEvaluatedJavascript();
    }

    /** A user the backend knows: anne@example.com, password "secret". */
    protected void knownUser() {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", "u1");
        user.addProperty("email", "anne@example.com");
        user.addProperty("password", "secret");
        user.addProperty("first_name", "Anne");
        user.addProperty("last_name", "Durand");
        user.addProperty("gender", "F");
        backend.users.put("anne@example.com", user);
    }

    /** Until a scan listens, and the Bubbles in range advertise to it. */
    protected static void listening() throws Exception {
        Host.runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 30);
        Host.step();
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
