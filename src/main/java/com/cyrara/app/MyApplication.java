/*
 * Sets up process-wide services when the app starts and routes the Bubbles SDK's callbacks into
 * shared static state in Const and ConstConfig, and into static update methods on screens such as
 * MainActivity and MapGoThere. onCreate must open the shared preferences first, because the stored
 * registration ID read from them is passed to initBubblesSDK. Only after that does it attach the
 * callback object to the SDK singleton. The callbacks track bubble and beacon presence, fill in
 * the BubbleConfig that ConstConfig.bubble currently selects, post scenario notifications, and
 * name the activity classes the SDK is given.
 */
package com.cyrara.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.cyrara.app.beacon.ImageBeaconActivity;
import com.cyrara.app.beacon.ServiceBeaconActivity;
import com.cyrara.app.beacon.UriBeaconActivity;
import com.cyrara.app.beacon.WebViewBeaconActivity;
import com.cyrara.app.main.MainActivity;
import com.cyrara.resource.MyLifeCycleHandler;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;
import com.cyrara.sdk.BubbleBeacon;
import com.cyrara.sdk.Bubbles;
import com.cyrara.sdk.BubblesException;
import com.cyrara.sdk.BubblesInterface;
import com.cyrara.service.config.BubbleTypeConfirmationScreen;
import com.cyrara.service.config.utils.BubbleConfig;
import com.cyrara.service.config.utils.ConstConfig;
import com.cyrara.service.recharge.MapGoThere;
import com.orm.SugarApp;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MyApplication extends SugarApp {
    private final String TAG = this.getClass().getSimpleName();

    private final String address = "28:36:38:50:AD:D0";
    private final String userID = null;

    /**
     * Holds the application context for use inside the anonymous callback object, where "this"
     * would refer to the callback itself.
     */
    private Context that = this;



    private static boolean isWaitingForStatsToBeSend = false;



    @Override
    public void onCreate() {
        super.onCreate();
        ML.e(TAG, "onCreate");
        registerActivityLifecycleCallbacks(new MyLifeCycleHandler());
        if(Const.useFabric) Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Assigned before the next line reads from it. The registration ID is null when none has
        // been stored, and null is passed to the SDK as is.
        Const.sharedPreferences = this.getSharedPreferences(Const.BUBBLES_APP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String registrationID = Const.sharedPreferences.getString(Const.BSP_REGISTRATION_ID_STRING, null);

        initBubblesSDK(userID, registrationID, true, null);
        // Guarded because initBubblesSDK leaves Const.bubbles null when getInstance throws. In
        // that case no callbacks are attached.
        if(Const.bubbles != null) Const.bubbles.setInterface(bubblesInterface);

        that = this;
    }

    /**
     * Creates the SDK singleton only when Const.bubbles is still null. On a later call all
     * arguments are ignored, so a different userID or registration ID has no effect. A
     * BubblesException is only logged, and Const.bubbles stays null.
     */
    public void initBubblesSDK(String userID, String registrationID, boolean forceForeground, List<UUID> UUIDs) {
        try {
            if(Const.bubbles == null) {
                Const.bubbles = Bubbles.getInstance(this, userID, registrationID, forceForeground, UUIDs);
            }
        } catch (BubblesException e) {
            ML.e("APP", e.getMessage());
        }
    }

    /**
     * Most handlers only log. The rest write static fields or call static update methods, and
     * several handlers are left empty.
     */
    private final BubblesInterface bubblesInterface = new BubblesInterface() {
        @Override
        public void onNetworkNotAvailable() {
            ML.e(TAG, "OnNetworkNotAvailable");
        }

        @Override
        public void onBluetoothEnabled(boolean enabled) {
            ML.e(TAG, "onBluetoothEnabled - enabled : [" + enabled + "]");
            Const.waitForEnableBluetooth = false;
        }

        @Override
        public void onBubbleFound(String address) {
            ML.e(TAG, "OnBubbleFound - The Bubble is : [" + address + "]");
            // The contains check keeps each address at most once in Const.bubblesList. The
            // observable is told on every found event regardless.
            if(!Const.bubblesList.contains(address)) Const.bubblesList.add(address);
            Const.bubblesListObservable.addBubble(address);
            MainActivity.updateBubblePresenceAnimStatus();
        }

        @Override
        public void onBubbleDisappeared(String address) {
            ML.e(TAG, "OnBubbleDisappeared - The Bubble was : [" + address + "]");
            // Removal is guarded the same way. The observable still receives every disappearance.
            if(Const.bubblesList.contains(address)) Const.bubblesList.remove(address);
            Const.bubblesListObservable.removeBubble(address);
            MainActivity.updateBubblePresenceAnimStatus();
        }

        @Override
        public void onGetCurrentBubbles(List<String> bubblesList) {
            ML.e(TAG, "OnGetCurrentBubbles - Number of Bubbles : [" + bubblesList.size() + "]");
            // Replaces Const.bubblesList by reference with the list passed in. Later found and
            // disappeared events then modify that same list object.
            Const.bubblesList = bubblesList;
            MainActivity.updateBubblePresenceAnimStatus();
        }

        @Override
        public void onBeaconFound(BubbleBeacon beacon) {
            ML.e("PONYYY", "onBeaconFound : " + beacon.major + " " + beacon.minor + " " +  beacon.event);
            Const.beaconsListObservable.addBeacon(beacon);
        }

        @Override
        public void onBeaconDisappeared(BubbleBeacon beacon) {
            ML.e("PONYYY", "onBeaconDisappeared : " + beacon.major + " " + beacon.minor + " " +  beacon.event);
            Const.beaconsListObservable.removeBeacon(beacon);
        }

        @Override
        public void onBeaconRegionChange(BubbleBeacon beacon) {
            ML.e("PONYYY", "onBeaconRegionChange : " + beacon.major + " " + beacon.minor + " " +  beacon.event);
            Const.beaconsListObservable.changeBeaconRegion(beacon);
        }

        @Override
        public void onScanFinished() {
            ML.e(TAG, "Scan is finished.");
            // Only set to true here. Nothing in this class resets it.
            ConstConfig.isScanFinished = true;
        }

        @Override
        public void onChooseBubble(String address) {
            ML.e(TAG, "OnChooseBubble - Address : [" + address + "]");
        }

        @Override
        public void onReadOwnerName(String ownerName) {
            ML.e(TAG, "OnReadOwnerName - Owner name : [" + ownerName + "]");
            ML.e("bubble : [" + ConstConfig.bubble + "] | onReadOwnerName threadID : [" + Thread.currentThread().getId() + "]");
            // Looks up the bubble being configured by the key in ConstConfig.bubble, and drops the
            // name if there is no entry. The first read fills owner1 and the second fills owner2.
            // Any read after both are set is ignored.
            BubbleConfig bubble = ConstConfig.bubbles.get(ConstConfig.bubble);
            if(bubble != null) {
                if(bubble.owner1 == null) {
                    bubble.owner1 = ownerName;
                } else if(bubble.owner2 == null) {
                    bubble.owner2 = ownerName;
                }
                ConstConfig.bubbles.put(ConstConfig.bubble, bubble);
            }
        }

        @Override
        public void onWriteDate(long ts) {
            ML.e(TAG, "OnWriteDate - The Date is : [" + new Date(ts).toString() + "] (" + ts + ")");
        }

        @Override
        public void onReadDate(long ts) {
            ML.e(TAG, "OnReadDate - The Date is : [" + new Date(ts).toString() + "] (" + ts + ")");
        }

        @Override
        public void onWritePeriod() {
            ML.e(TAG, "OnWritePeriod");
        }

        @Override
        public void onWriteDefaultPeriod(String ret) {

        }

        @Override
        public void onWritePeriodSchedule(String ret) {

        }

        @Override
        public void onWriteStandardNotif() {

        }

        @Override
        public void onValidateConfFile(String ret) { }

        @Override
        public void onWriteOwnerName() {
            ML.e(TAG, "OnWriteOwnerName");
            // Signals that the owner-name write finished. It is the only side effect of this
            // callback.
            ConstConfig.ownerNameIsWritten = true;
        }

        @Override
        public void onReadIfOwner(boolean isOwner) {
            ML.e(TAG, "OnReadIfOwner : [" + isOwner + "]");
            ML.e("bubble : [" + ConstConfig.bubble + "] | onReadIfOwner threadID : [" + Thread.currentThread().getId() + "]");
            // Same lookup as onReadOwnerName. The owner flag is overwritten on every read rather
            // than accumulated.
            BubbleConfig bubble = ConstConfig.bubbles.get(ConstConfig.bubble);
            if(bubble != null) {
                bubble.isOwner = isOwner;
                ConstConfig.bubbles.put(ConstConfig.bubble, bubble);
            }
        }

        @Override
        public void onWriteIfNotif() {

        }

        @Override
        public void onStatsScenario(boolean isRunning, int success, int fail) {
            ML.e(TAG, "onStatsScenario : " + isRunning + " " + success + " " + fail);
            MainActivity.updateStatsAnimStatus(isRunning, success, fail);
        }

        @Override
        public void onFirmwareUpdateSuccess() {

        }

        @Override
        public void onFirmwareUpdateErrors(int errors) {

        }

        @Override
        public void onReceivedBeaconNotification(int scenarioID, String notifText, Intent intent) {
            int notifIconResourceID;
            // API 19 (KitKat) and lower use a separate icon resource from later versions.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                notifIconResourceID = R.drawable.ic_launcher_notif_kitkat;
            else
                notifIconResourceID = R.drawable.ic_launcher_notif;

            // scenarioID serves as both the PendingIntent request code and the notification ID. A
            // second notification for the same scenario therefore replaces the first, and
            // FLAG_UPDATE_CURRENT updates the existing PendingIntent's extras to the new intent's.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(that, scenarioID,
                    intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // Auto-cancel removes the notification once it is tapped. The sound is the package's
            // raw resource ctpn_perfect, while vibration and lights use the system defaults.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(that)
                            .setContentTitle(that.getResources().getString(R.string.app_name))
                            .setContentText(notifText)
                            .setSmallIcon(notifIconResourceID)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setSound(Uri.parse("android.resource://" + that.getPackageName() + "/raw/ctpn_perfect"))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            NotificationManager mNotifyMgr = (NotificationManager) that.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(scenarioID, mBuilder.build());
        }

        @Override
        public void onLocationChanged(Location location, Date lastUpdateTime) {
            ML.e(TAG, "OnLocationChanged : " + location.getLatitude() + " " + location.getLongitude() + " " + lastUpdateTime.toString());
            // Stores the latest fix and its time in Const before notifying the map screen's static
            // updater.
            Const.mCurrentLocation = location;
            Const.mLastUpdateTime = lastUpdateTime;
            MapGoThere.updateCurrentLocation();
        }

        @Override
        public void onEnableNotif(boolean status) {
            ML.e(TAG, "OnEnableNotif : " + status);
            // Clears the wait flag on the confirmation screen whatever status is reported.
            BubbleTypeConfirmationScreen.waitForEnableNotifs = false;
        }

        // These five getters hand the SDK the app's activity classes for the default, image, URI,
        // web view and service cases.
        @Override
        public Class<?> getDefaultActivityClass() {
            return MainActivity.class;
        }

        @Override
        public Class<?> getImageActivityClass() {
            return ImageBeaconActivity.class;
        }

        @Override
        public Class<?> getUriActivityClass() {
            return UriBeaconActivity.class;
        }

        @Override
        public Class<?> getWebViewActivityClass() {
            return WebViewBeaconActivity.class;
        }

        @Override
        public Class<?> getServiceActivityClass() {
            return ServiceBeaconActivity.class;
        }
    };
}
