/*
 * Singleton entry point of the SDK. getInstance builds it once: the constructor stores the user
 * and registration IDs and the UUID list and turns BLE and notifications off below API 18, then
 * initBubbles creates the handlers those flags allow, builds the REST adapter from the manifest
 * app key and starts LocationService. Most public methods queue BleDatas payloads on bleHandler,
 * mostly for the bubble chosen through scanHandler. Results go back through the BubblesInterface
 * given to setInterface, which must be set before chooseBubble or getCurrentBubbles. Other classes
 * reach the same state through the static instance field.
 */
package com.cyrara.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import retrofit.RestAdapter;

public class Bubbles {
    // Constantes TTL
    public final static int TTL_ENDLESS = -1;
    // Constantes intervals
    public final static int INTERVAL_FOREGROUND_FASTEST = 6 * 1000;
    public final static int INTERVAL_FOREGROUND_NORMAL = 30 * 1000;
    public final static int INTERVAL_BACKGROUND_FASTEST = 60 * 1000;
    public final static int INTERVAL_BACKGROUND_NORMAL = 5 * 60 * 1000;
    protected static final String BUBBLES_UUID = "F3077ABE-93AC-465A-ACF1-67F080CB7AEF"; // UUID utilisé pour tous les iBeacons Bubbles
    protected static final String IBEACON_APPLE_PREFIX = "0201061AFF4C000215"; // iBeacon prefix format
    /**
     * Separator of the owned addresses stored in shared preferences. getBubblesOwned wraps it in
     * Pattern.quote because split takes a regex, and a bare "|" is an empty alternation that would
     * split between every character.
     */
    protected static final String PARSING_KEY = "|";
    // Pour paramétrer les couleurs Bubbles des Notifications standard
    public static final int GLOWING_OFF = 0;
    public static final int GLOWING_SLOW = 1;
    public static final int GLOWING_MEDIUM = 2;
    public static final int GLOWING_FAST = 3;
    /**
     * COLOR_ codes run from 0 (off) to 22, and GLOWING_ codes from 0 to 3.
     */
    public static final int COLOR_OFF = 0;
    public static final int COLOR_WHITE = 1;
    public static final int COLOR_RED = 2;
    public static final int COLOR_ORANGE_DARK = 3;
    public static final int COLOR_ORANGE = 4;
    public static final int COLOR_YELLOW_TANGERINE = 5;
    public static final int COLOR_YELLOW = 6;
    public static final int COLOR_LIME_ELECTRIC = 7;
    public static final int COLOR_LIME_SPRING = 8;
    public static final int COLOR_GREEN_APPLE = 9;
    public static final int COLOR_GREEN = 10;
    public static final int COLOR_GREEN_SPRING = 11;
    public static final int COLOR_GREEN_SPRING_MEDIUM = 12;
    public static final int COLOR_TURQUOISE = 13;
    public static final int COLOR_AQUA = 14;
    public static final int COLOR_CYAN = 15;
    public static final int COLOR_BLUE_DEEP_SKY = 16;
    public static final int COLOR_BLUE = 17;
    public static final int COLOR_PURPLE_ELECTRIC = 18;
    public static final int COLOR_PURPLE_PSYCHEDELIC = 19;
    public static final int COLOR_MAGENTA = 20;
    public static final int COLOR_PINK = 21;
    public static final int COLOR_RED_TORCH = 22;
    /**
     * Sentinel for the timestamp argument of writeIfNotif. The RGB overload queues writeDate first
     * only when the timestamp differs from it.
     */
    public static final int TIMESTAMP_NOW = 0;
    /**
     * Days are numbered from Monday = 0 to Sunday = 6.
     */
    public static final int MONDAY = 0;
    public static final int TUESDAY = 1;
    public static final int WEDNESDAY = 2;
    public static final int THURSDAY = 3;
    public static final int FRIDAY = 4;
    public static final int SATURDAY = 5;
    public static final int SUNDAY = 6;
    /**
     * NOTIF_USER_ values cover 3 to 12 but not in name order: 8, 9 and 10 take 3 to 5, and 1 to 7
     * take 6 to 12.
     */
    public static final int NOTIF_USER_8 = 3;
    public static final int NOTIF_USER_9 = 4;
    public static final int NOTIF_USER_10 = 5;
    public static final int NOTIF_USER_1 = 6;
    public static final int NOTIF_USER_2 = 7;
    public static final int NOTIF_USER_3 = 8;
    public static final int NOTIF_USER_4 = 9;
    public static final int NOTIF_USER_5 = 10;
    public static final int NOTIF_USER_6 = 11;
    public static final int NOTIF_USER_7 = 12;

    /**
     * File name and key read by getBubblesOwned. The stored value is one string of addresses
     * joined by PARSING_KEY.
     */
    protected static final String BUBBLES_SDK_SHARED_PREFERENCES = "BUBBLES_SDK_SHARED_PREFERENCES";
    protected static final String BUBBLES_OWNER_MAC_ADDRESSES = "BUBBLES_OWNER_MAC_ADDRESSES";
    /**
     * Static fields are shared by the whole process. instance is set once by getInstance and then
     * read directly by other classes such as HandleBroadcastReceivers.
     */
    protected static Location mCurrentLocation = null;
    protected static Date mLastUpdateTime = null;
    protected static Bubbles instance = null;
    protected static final int WAIT_FOR_SCANNING_OR_SENDING_TO_FINISH = 1000;
    protected String[] packages;
    protected String userID = null;
    protected String registrationID = null;
    protected Context ctx = null;
    /**
     * True by default. The constructor clears both below API 18, and initBubbles then leaves the
     * matching handlers null.
     */
    protected boolean bleIsOn = true;
    protected boolean notifIsOn = true;
    protected ScanHandler scanHandler = null;
    protected BleHandler bleHandler = null;
    protected NotifHandler notifHandler = null;
    protected RestAdapter restAdapter = null;
    protected BeaconHandler beaconHandler = null;
    /**
     * Never empty after construction, since the Bubbles UUID is always added.
     */
    protected List<UUID> UUIDs = null;
    protected boolean forceForeground = true;
    protected BubblesInterface bi = null;

    /**
     * Only stores the arguments and decides the two flags. No handler exists until initBubbles
     * runs.
     */
    private Bubbles(Context context, String _userID, String _registrationID, boolean _forceForeground, List<UUID> _UUIDs) {
        ML.e("SDK", "Create Bubbles SDK.");
        ctx = context;
        userID = _userID;
        registrationID = _registrationID;
        forceForeground = _forceForeground;
        // The Bubbles UUID is always appended, so UUIDs is never empty. A list passed in is copied,
        // the caller's stays as it is, and the UUID is added once.
        UUIDs = _UUIDs == null ? new ArrayList<UUID>() : new ArrayList<UUID>(_UUIDs);
        if (!UUIDs.contains(UUID.fromString(Bubbles.BUBBLES_UUID)))
            UUIDs.add(UUID.fromString(Bubbles.BUBBLES_UUID));
        // JELLY_BEAN_MR2 is API 18, the first level with the platform BLE API. Below it both
        // features stay off, so enableBluetooth and enableNotifs throw.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleIsOn = false;
            notifIsOn = false;
        }
    }

    /**
     * Must run after the constructor, since it reads bleIsOn, notifIsOn and ctx. The handlers are
     * built before the key lookup, so a missing key still leaves them created, while
     * LocationService starts only once the key is found.
     */
    private void initBubbles() throws BubblesException {
        ML.e("SDK", "Initialize Bubbles SDK...");
        if (bleIsOn) {
            bleHandler = new BleHandler();
            beaconHandler = new BeaconHandler();
            scanHandler = new ScanHandler();
        }
        if (notifIsOn) {
            notifHandler = new NotifHandler();
        }
        // Runs whatever the flags are, because it is static and needs no NotifHandler object.
        NotifHandler.setupDefaultStdNotifPackages();
        try {
            // With no meta-data block in the manifest, ai.metaData is null, and the resulting
            // NullPointerException is reported the same way as a missing package.
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            restAdapter = RestAdapterFactory.restAdapter(ai.metaData.getString("com.cyrara.sdk.key"));
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // restAdapter stays null, which makes every later getInstance call throw the same
            // message.
            throw new BubblesException("Application Key not found: do you add meta-data tag?");
        }
        ctx.startService(new Intent(ctx, LocationService.class));
    }

    protected static boolean isNetworkAvailable() {
        // Reads ctx through the static instance, so getInstance must have run first. When there is
        // no active network the info is null and the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) instance.ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list gives false. Only a process whose name equals the package name and
        // whose importance is foreground counts.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        final String packageName = instance.ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first call builds the instance. Later calls return it and ignore their arguments,
     * or throw again if the first found no app key.
     */
    public static Bubbles getInstance(Context context, String userID, String registrationID, boolean _forceForeground, List<UUID> UUIDs) throws BubblesException {
        // Assigning instance before initBubbles means instance is already set while it
        // initializes. If initBubbles throws, instance stays set with a null restAdapter.
        if (instance == null) {
            instance = new Bubbles(context, userID, registrationID, _forceForeground, UUIDs);
            instance.initBubbles();
        }
        if (instance.restAdapter == null)
            throw new BubblesException("Application Key not found: do you add meta-data tag?");
        return instance;
    }

    /**
     * Needed before chooseBubble and getCurrentBubbles, which call bi directly.
     */
    public void setInterface(BubblesInterface _bi) {
        bi = _bi;
    }

    // BLE
    public void enableBluetooth() throws BubblesException {
        // When bleIsOn is true, initBubbles has created scanHandler, so the delegation below has a
        // handler to call.
        if (!bleIsOn)
            throw new BubblesException("BLE not supported.");
        instance.scanHandler.enableBluetooth();
    }

    // Notifs
    public void enableNotifs() throws BubblesException {
        // When notifIsOn is true, initBubbles has created notifHandler.
        if (!notifIsOn)
            throw new BubblesException("Notifications not supported.");
        instance.notifHandler.enableNotifs();
    }

    public void allowBluetooth() {
        ML.e("SDK", "Check BLE permissions for Android >= M");
        // Opens ActivityAllowBluetooth only on API 23 or higher, with the app in the foreground
        // and fine location not yet granted; otherwise nothing happens. FLAG_ACTIVITY_NEW_TASK is
        // set because ctx may be a non-Activity context, from which Android will not start an
        // activity without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAppOnForeground() && ActivityCompat.checkSelfPermission(instance.ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            instance.ctx.startActivity(new Intent(instance.ctx, ActivityAllowBluetooth.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // Scan
    public void chooseBubble(String address) {
        // Null or empty addresses are ignored and no callback fires. Other addresses are
        // upper-cased before they are stored and reported, so "ab:cd" becomes "AB:CD".
        if (address != null && !address.isEmpty()) {
            address = address.toUpperCase();
            scanHandler.setAddress(address, false);
            bi.onChooseBubble(address);
        }
    }

    public String getChosenBubble() {
        return scanHandler.address;
    }

    public void getCurrentBubbles() {
        // Hands ScanHandler's own list to the callback instead of returning it.
        bi.onGetCurrentBubbles(scanHandler.addresses);
    }

    public void forceScan() {
        // Does nothing while a scan is running, or when BLE is off and scanHandler is null.
        if (scanHandler != null && !scanHandler.isScanning)
            scanHandler.forceScan();
    }

    public void enableScanOnResume() {
        if (scanHandler != null && !scanHandler.isScanning)
            scanHandler.enableScanOnResume();
    }

    // Module GPS
    public static void enableLocationSlowMode() {
        LocationService.enableSlowLocationUpdates();
    }

    public static void enableLocationFastMode() {
        LocationService.enableFastLocationUpdates();
    }

    public void setBeaconUserID(String _userID) {
        // Writes through the static instance. Because the constructor is private and only
        // getInstance calls it, instance is this object.
        instance.userID = _userID;
    }

    public void setBeaconRegistrationID(String _registrationID) {
        instance.registrationID = _registrationID;
    }

    public boolean hasBubbleInRange() {
        // False when BLE is off, before the first scan result, or when no address is in range.
        return instance.scanHandler != null && instance.scanHandler.addresses != null && !instance.scanHandler.addresses.isEmpty();
    }

    public List<String> getBubblesOwned() {
        // Builds a new list on each call. For example, a stored "AA|BB" gives [AA, BB], and a
        // missing key gives an empty list.
        final List<String> list = new ArrayList<String>();
        String addresses = instance.ctx.getSharedPreferences(Bubbles.BUBBLES_SDK_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(Bubbles.BUBBLES_OWNER_MAC_ADDRESSES, null);
        if (addresses != null)
            Collections.addAll(list, addresses.split(Pattern.quote(Bubbles.PARSING_KEY)));
        return list;
    }

    public boolean isScanning() {
        return instance.scanHandler.isScanning;
    }

    public boolean isSending() {
        // Reads BleHandler's static flags, which are shared by the whole process.
        return BleHandler.isSending;
    }

    public boolean hasAbortedConnection() {
        return BleHandler.hasAbortedConnection;
    }

    public List<BubbleBeacon> getBeaconsAround() {
        // Returns BeaconHandler's field itself, not a copy.
        return instance.beaconHandler.previousBeacons;
    }

    // READ functions
    public void readOwnerName() {
        // The owner name is read in two parts, queued in this order.
        bleHandler.addDatas(BleDatas.readOwnerName1());
        bleHandler.addDatas(BleDatas.readOwnerName2());
    }

    // WRITE functions
    public void writeDate() {
        bleHandler.addDatas(BleDatas.writeDate());
    }

    public void readDate() {
        bleHandler.addDatas(BleDatas.readDate());
    }

    public void writePeriod(int period, int colorNormal, int glowingNormal, int intMinNormal,
                            int intMaxNormal, int colorCharge, int glowingCharge, int intMinCharge, int intMaxCharge, boolean notifs) {
        // Queues three payloads for the same period, in order: the normal color, the charging
        // color, then the notification switch.
        bleHandler.addDatas(BleDatas.writePeriodColor(period, BleDatas.PERIOD_COLOR_NORMAL, colorNormal, glowingNormal, intMinNormal, intMaxNormal));
        bleHandler.addDatas(BleDatas.writePeriodColor(period, BleDatas.PERIOD_COLOR_CHARGE, colorCharge, glowingCharge, intMinCharge, intMaxCharge));
        bleHandler.addDatas(BleDatas.writePeriodNotification(period, notifs));
    }

    public void writePeriod(int period, String colorNormalR, String colorNormalG, String colorNormalB,
                            int glowingNormal, int intMinNormal, int intMaxNormal, String colorChargeR, String colorChargeG,
                            String colorChargeB, int glowingCharge, int intMinCharge, int intMaxCharge, boolean notifs) {
        // Same sequence as above, with the colors given as separate R, G and B strings.
        bleHandler.addDatas(BleDatas.writePeriodColor(period, BleDatas.PERIOD_COLOR_NORMAL, colorNormalR, colorNormalG, colorNormalB, glowingNormal, intMinNormal, intMaxNormal));
        bleHandler.addDatas(BleDatas.writePeriodColor(period, BleDatas.PERIOD_COLOR_CHARGE, colorChargeR, colorChargeG, colorChargeB, glowingCharge, intMinCharge, intMaxCharge));
        bleHandler.addDatas(BleDatas.writePeriodNotification(period, notifs));
    }

    public void writeDefaultPeriod(int period) throws BubblesException {
        // Checked here before anything is queued: a period of 6 or -1 throws, while 0 to 5 passes.
        if (period < 0 || period > 5)
            throw new BubblesException("Wrong period number, must be between 0 and 5, inclusive.");
        bleHandler.addDatas(BleDatas.writeDefaultPeriod(period));
    }

    public void writePeriodSchedule(int day, int period1, int start1, int end1, int period2, int start2, int end2, int period3, int start3, int end3, int period4, int start4, int end4) {
        bleHandler.addDatas(BleDatas.writePeriodSchedule(day, period1, start1, end1, period2, start2, end2, period3, start3, end3, period4, start4, end4));
    }

    public void writeStandardNotif(int notif, String appID, String colorR, String colorG, String colorB, int glowing, int intMin, int intMax, int ttl, boolean priority) {
        // The color settings are queued before the app ID, both under the same notif slot.
        bleHandler.addDatas(BleDatas.writeStandardNotifColor(notif, colorR, colorG, colorB, glowing, intMin, intMax, ttl, priority));
        bleHandler.addDatas(BleDatas.writeStandardNotifAppID(notif, appID));
    }

    public void writeStandardNotif(int notif, String appID, int color, int glowing, int intMin, int intMax, int ttl, boolean priority) {
        bleHandler.addDatas(BleDatas.writeStandardNotifColor(notif, color, glowing, intMin, intMax, ttl, priority));
        bleHandler.addDatas(BleDatas.writeStandardNotifAppID(notif, appID));
    }

    public void writeBubblesStandardNotifs() {
        // Differs from the call in setupBubble only in the first argument, which is false here and
        // true there.
        NotifHandler.writeBubblesStandardNotifs(false, true);
    }

    public void sendCustomNotif(int color, int glowing, int intMin, int intMax, int ttl, boolean priority) {
        bleHandler.addDatas(BleDatas.sendCustomNotif(color, glowing, intMin, intMax, ttl, priority));
    }

    public void sendCustomNotif(String colorR, String colorG, String colorB, int glowing, int intMin, int intMax, int ttl, boolean priority) {
        bleHandler.addDatas(BleDatas.sendCustomNotif(colorR, colorG, colorB, glowing, intMin, intMax, ttl, priority));
    }

    public void setupBubble(String eddystoneUrl) {
        // Queues the date first, then the iBeacon fields, the Eddystone fields and the standard
        // notifications. Major, minor and BID come from scanHandler.address, so chooseBubble must
        // have set it.
        bleHandler.addDatas(BleDatas.writeDate());
        // iBeacon
        bleHandler.addDatas(BleDatas.writeBeaconMajor(scanHandler.address));
        bleHandler.addDatas(BleDatas.writeBeaconMinor(scanHandler.address));
        bleHandler.addDatas(BleDatas.writeBeaconPower());
        // Eddystone
        bleHandler.addDatas(BleDatas.writeEddystonePower());
        bleHandler.addDatas(BleDatas.writeEddystoneNID());
        bleHandler.addDatas(BleDatas.writeEddystoneBID(scanHandler.address));
        // The same eddystoneUrl feeds both the prefix payload and the URL payload.
        bleHandler.addDatas(BleDatas.writeEddystonePrefix(eddystoneUrl));
        bleHandler.addDatas(BleDatas.writeEddystoneURL(eddystoneUrl));
        // Standard notifications
        NotifHandler.writeBubblesStandardNotifs(true, true);
    }

    public void writeOwnerName(String name, String pin, int ownerPosition) {
        bleHandler.addDatas(BleDatas.writeOwnerName(name, pin, ownerPosition));
    }

    public void readIfOwner() {
        bleHandler.addDatas(BleDatas.readIfOwner());
    }

    public void writeIfNotif(int color, int glowing, int intMin, int intMax, int timestamp, int ttl) {
        // Unlike the RGB overload, this one never queues writeDate.
        bleHandler.addDatas(BleDatas.writeIfNotif(color, glowing, intMin, intMax, timestamp, ttl));
    }

    public void writeIfNotif(String colorR, String colorG, String colorB, int glowing, int intMin, int intMax, int timestamp, int ttl) {
        // A scheduled notification, meaning any timestamp other than TIMESTAMP_NOW, is preceded by
        // writeDate in the same queue.
        if (timestamp != TIMESTAMP_NOW)
            bleHandler.addDatas(BleDatas.writeDate());
        bleHandler.addDatas(BleDatas.writeIfNotif(colorR, colorG, colorB, glowing, intMin, intMax, timestamp, ttl));
    }

    public void sendStats(String address) {
        // A null or empty address leaves the previous choice in place, and the stats scenario then
        // runs against that bubble.
        chooseBubble(address);
        RabbitMQ.statsScenario(null);
    }

    public void abortFirmwareUpdate() {
        // Only sets a static flag on RabbitMQ and returns at once; nothing is stopped in this
        // method.
        RabbitMQ.abortFirmwareUpdate = true;
    }
}
