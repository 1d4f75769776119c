/*
 * The host side of a run (see README): starts the backend stand-in, points the app's settings at
 * it, and plays the Android system under Robolectric: it launches the screens and services that
 * the app starts, runs the main looper, prints each screen reached and saves a screenshot of it.
 */
package com.cyrara.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {
    public static final String API_KEY = "cyrara-app-key";
    public static Backend backend;
    /** The screens open, the last one in front. */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Intents the app sent out of itself (a browser, the settings...). */
    public static final List<Intent> external = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int shots = 0;
    private static int startId = 0;

    /** Starts the backend and points the settings at it. Runs before the application is created. */
    public static Backend start() throws Exception {
        // A run in the same process starts from a new phone: no screen, no SDK, no splash done.
        screens.clear();
        services.clear();
        external.clear();
        Field instance = Class.forName("com.cyrara.sdk.Bubbles").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Class<?> constants = Class.forName("com.cyrara.resource.utils.Const");
        constants.getField("splashActivityIsFinishedSuccessfully").set(null, false);
        constants.getField("bubbles").set(null, null);
        backend = new Backend(API_KEY);
        System.setProperty("cyrara.api.url", backend.url());
        System.setProperty("cyrara.beacon.url", backend.url());
        // The app's HTTP clients deliver their answers on the main thread, as on a phone.
        System.setProperty("java.vm.name", "Dalvik");
        return backend;
    }

    public static void stop() {
        if (backend != null)
            backend.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app's launcher screen, as the launcher does. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(intent);
    }

    public static Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    private static Class<?> classOf(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How the user answers the permission prompts. */
    public static boolean grantPermissions = true;

    /** Answers a permission prompt as the user does, back to the screen that asked. */
    private static void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static boolean isTranslucent(ActivityInfo info) {
        Resources.Theme theme = app().getResources().newTheme();
        theme.applyStyle(info.getThemeResource(), true);
        TypedArray attributes = theme.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return attributes.getBoolean(0, false);
        } finally {
            attributes.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            answerPermissions(current());
            return current();
        }
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
            external.add(intent);
            System.out.println("outside the app: " + intent);
            return current();
        }
        if (intent.getComponent() == null)
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> previous = screens.get(screens.size() - 1);
            shot(previous.get());
            // A translucent screen leaves the one behind it paused, not stopped.
            previous.pause();
            if (!isTranslucent(info.activityInfo))
                previous.stop();
            ActivityInfo previousInfo = app().getPackageManager().resolveActivity(previous.getIntent(), 0).activityInfo;
            if ((previousInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0)
                previous.get().finish();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) classOf(intent.getComponent()), intent);
        screens.add(controller);
        controller.setup();
        System.out.println("screen: " + controller.get().getClass().getSimpleName());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : info == null ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        if (component == null)
            return;
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) classOf(component), intent).create();
            services.put(component.getClassName(), controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** One step of the system: due main-thread work, then the screens and services the app started. */
    public static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            startService(intent);
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null)
            open(intent);
        // Finished screens go, and the one behind comes back.
        boolean front = true;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                if (front)
                    shot(screen.get());
                screens.remove(i);
                screen.pause().stop().destroy();
                if (front && !screens.isEmpty()) {
                    ActivityController<? extends Activity> back = screens.get(screens.size() - 1);
                    if (isTranslucent(app().getPackageManager().resolveActivity(screen.getIntent(), 0).activityInfo))
                        back.resume();
                    else
                        back.restart().resume();
                    System.out.println("screen: " + back.get().getClass().getSimpleName());
                }
            } else {
                front = false;
            }
        }
    }

    /** The view of the front screen that shows the text, or null. */
    public static View find(String text) {
        return find(current().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps what shows the text on the front screen, then lets the system run. */
    public static void click(String text) throws InterruptedException {
        View view = find(text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on " + current());
        // The tap reaches the nearest view that takes taps.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        step();
    }

    /** Types into a field of the front screen. */
    public static void type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
    }

    /** Runs the system until the condition holds; fails after the time given, in run time. */
    public static void runUntil(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached in " + seconds + " s; on " + current());
            step();
        }
    }

    /** Runs the system for a while of the app's time. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50)
            step();
    }

    /** Whether each screen left is saved, as the start command does. */
    public static boolean screenshots = false;

    /** Saves what the screen shows under target/screens/. */
    public static File shot(Activity activity) {
        if (!screenshots)
            return null;
        try {
            View view = activity.getWindow().getDecorView();
            if (view.getWidth() == 0)
                return null;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        } catch (Exception e) {
            System.out.println("no screenshot of " + activity + ": " + e);
            return null;
        }
    }
}
