/*
 * The host side of a run (see README): starts the backend stand-in, points the app's settings at
 * it, and plays the Android system under Robolectric: it launches the screens and services that
 * the app starts, runs the main looper, prints each screen reached and saves a screenshot of it.
 */
package com.cyrara.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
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
import java.util.Collections;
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
    /** The services the app started, in order. */
    public static final List<String> started = new ArrayList<>();
    /** The Bubbles the phone can hear. */
    public static final List<BubbleDevice> bubbles = new ArrayList<>();
    /** The services the app binds, and how many unbinds were handled. */
    private static final List<ServiceController<? extends Service>> bindable = new ArrayList<>();
    private static int unbinds = 0;
    private static int shots = 0;
    private static int startId = 0;

    /** Starts the backend and points the settings at it. Runs before the application is created. */
    public static Backend start() throws Exception {
        // A run in the same process starts from a new phone: no screen, no SDK, no splash done.
        kill();
        screens.clear();
        services.clear();
        external.clear();
        bubbles.clear();
        started.clear();
        bindable.clear();
        unbinds = 0;
        set(Class.forName("com.cyrara.resource.utils.Const"), "splashActivityIsFinishedSuccessfully", false);
        backend = new Backend(API_KEY);
        System.setProperty("cyrara.api.url", backend.url());
        System.setProperty("cyrara.beacon.url", backend.url());
        System.setProperty("cyrara.psg.url", backend.url() + "service/psg/match");
        System.setProperty("cyrara.maps.url", backend.url().substring(0, backend.url().length() - 1));
        // The broker is this machine's RabbitMQ (.ci/run starts it).
        System.setProperty("cyrara.amqp.url", "amqp://guest:guest@127.0.0.1:5672");
        // The app's HTTP clients deliver their answers on the main thread, as on a phone.
        System.setProperty("java.vm.name", "Dalvik");
        return backend;
    }

    public static void stop() throws Exception {
        if (backend != null)
            backend.stop();
        kill();
    }

    /**
     * The app's process dies, as between two runs on a phone: the SDK's loops stop and its waiting
     * threads are woken to end, so that nothing of this run acts in the next one.
     */
    private static void kill() throws Exception {
        for (BubbleDevice bubble : bubbles)
            bubble.off();
        Object sdk = BubbleDevice.field("com.cyrara.sdk.Bubbles", "instance");
        if (sdk != null) {
            set(get(sdk, "scanHandler"), "scanTaskIsOn", false);
            set(get(sdk, "beaconHandler"), "beaconTaskIsOn", false);
        }
        set(Class.forName("com.cyrara.sdk.Bubbles"), "instance", null);
        set(Class.forName("com.cyrara.sdk.Bubbles"), "mCurrentLocation", null);
        Class<?> location = Class.forName("com.cyrara.sdk.LocationService");
        for (String name : new String[]{"mGoogleApiClient", "mLocationRequest", "mLocationSettingsRequest", "mWakeLock"})
            set(location, name, null);
        set(location, "isUpdatingLocation", false);
        set(Class.forName("com.cyrara.resource.utils.Const"), "bubbles", null);
        set(Class.forName("com.cyrara.resource.utils.Const"), "mCurrentLocation", null);
        ((List<?>) Class.forName("com.cyrara.resource.utils.Const").getField("bubblesList").get(null)).clear();
        set(Class.forName("com.cyrara.service.recharge.utils.ConstRecharge"), "shops", null);
        Class<?> home = Class.forName("com.cyrara.app.main.MainActivity");
        set(home, "statsAnimIsON", false);
        set(home, "statsAnimSuccess", 0);
        set(home, "statsAnimFail", 0);
        Class<?> ble = Class.forName("com.cyrara.sdk.BleHandler");
        set(ble, "isSending", false);
        set(ble, "isStatsSending", false);
        set(ble, "hasAbortedConnection", false);
        set(ble, "gattError", false);
        set(Class.forName("com.cyrara.sdk.HandleBroadcastReceivers"), "lastState", 0);
        set(Class.forName("com.cyrara.sdk.BluetoothLeService"), "bleGatt", null);
        for (String name : new String[]{"fa01", "fa02", "fa03", "fa04", "fa05", "fa06", "charac"})
            set(Class.forName("com.cyrara.sdk.BleDatas"), name, null);
        set(ble, "isBound", false);
        set(ble, "mBleService", null);
        ((List<?>) BubbleDevice.field(ble.getName(), "savedList")).clear();
        ((List<?>) BubbleDevice.field(ble.getName(), "usedList")).clear();
        ((List<?>) BubbleDevice.field(ble.getName(), "waitingList")).clear();
        List<Object> locks = new ArrayList<>();
        for (String[] monitor : new String[][]{{"com.cyrara.sdk.ScanHandler", "syncObject"}, {"com.cyrara.sdk.ScanHandler", "syncStatsObject"},
                {"com.cyrara.sdk.BeaconHandler", "syncObject"}, {ble.getName(), "syncObject"}})
            locks.add(BubbleDevice.field(monitor[0], monitor[1]));
        // Until no thread runs the SDK's code any more: waiting or sleeping ones are woken to end.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            boolean running = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("com.cyrara.sdk.") && thread.getKey() != Thread.currentThread()) {
                        running = true;
                        thread.getKey().interrupt();
                        break;
                    }
            if (!running)
                break;
            for (Object lock : locks)
                synchronized (lock) {
                    lock.notifyAll();
                }
        }
    }

    private static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Sets a field of an object, or a static one of a class. */
    private static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with Bluetooth LE on, whose system binds the app's own services. */
    @SuppressWarnings("unchecked")
    private static void boot() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As on a phone, unbinding does not call onServiceDisconnected (only a dying service does).
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        try {
            for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
                if (info.permission != null)
                    continue;
                ComponentName component = new ComponentName(info.packageName, info.name);
                ServiceController<? extends Service> controller = service(component, new Intent().setComponent(component));
                IBinder binder = controller.get().onBind(new Intent().setComponent(component));
                if (binder != null) {
                    shadowOf(app()).setComponentNameAndServiceForBindService(component, binder);
                    bindable.add(controller);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app's launcher screen, as the launcher does. */
    public static Activity launch() {
        boot();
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

    /** Whether the app's process is in the foreground, for the system's list of processes. */
    private static void foreground(boolean front) {
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** The user goes to the phone's home screen: the front screen stops, the app goes to the background. */
    public static void home() throws InterruptedException {
        if (!screens.isEmpty()) {
            shot(current());
            screens.get(screens.size() - 1).pause().stop();
        }
        foreground(false);
        step();
    }

    /** The user comes back to the app: its front screen starts and resumes again. */
    public static void comeBack() throws InterruptedException {
        foreground(true);
        screens.get(screens.size() - 1).restart().resume();
        step();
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

    /** Whether the user accepts what the system screens ask (Bluetooth on, notification access, location on). */
    public static boolean userAccepts = true;

    /**
     * The system's own screens, answered as the user does, back to the screen that asked. Returns
     * false for an intent that is not one of them.
     */
    private static boolean system(Intent intent) {
        String action = intent.getAction();
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action) && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)
                && !"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS".equals(action) && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action))
            return false;
        // The asking screen is paused while the system's screen shows, and resumed after the answer.
        ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
        Activity asking = front.get();
        front.pause();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
            answerPermissions(asking);
        } else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
            if (userAccepts)
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(asking).receiveResult(intent, userAccepts ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS".equals(action)) {
            if (userAccepts)
                Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(app(), "com.cyrara.sdk.NotificationListener").flattenToString());
            shadowOf(asking).receiveResult(intent, Activity.RESULT_CANCELED, null);
        } else if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(action)) {
            LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            if (userAccepts)
                shadowOf(location).setLocationEnabled(true);
            shadowOf(asking).receiveResult(intent, userAccepts ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        if (!asking.isFinishing())
            front.resume();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        if (system(intent))
            return current();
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
        foreground(true);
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
        started.add(component.getClassName());
        service(component, intent).withIntent(intent).startCommand(0, ++startId);
    }

    /** The app's service, created on first use. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> service(ComponentName component, Intent intent) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) classOf(component), intent).create();
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /** One step of the system: due main-thread work, then the screens and services the app started. */
    public static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
        // The Bubbles in range advertise to each scan under way.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
            for (BubbleDevice bubble : new ArrayList<>(bubbles))
                if (bubble.inRange)
                    scan.onLeScan(bubble.device, bubble.rssi, bubble.advertisement());
        // An unbound service is told so, as the system does. (A new binding empties the list.)
        if (shadowOf(app()).getUnboundServiceConnections().size() < unbinds)
            unbinds = 0;
        while (unbinds < shadowOf(app()).getUnboundServiceConnections().size()) {
            unbinds++;
            for (ServiceController<? extends Service> controller : bindable)
                controller.get().onUnbind(new Intent(app(), controller.get().getClass()));
        }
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
