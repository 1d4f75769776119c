/*
 * Callback contract that the host app implements and hands to Bubbles.setInterface. Besides
 * receiving location, connectivity, scan, beacon and BLE results, it supplies the activity classes
 * the SDK uses.
 */
package com.cyrara.sdk;

import android.content.Intent;
import android.location.Location;

import java.util.Date;
import java.util.List;

public interface BubblesInterface {

    //// ACTIVITIES CLASSES ////

    public Class<?> getDefaultActivityClass();

    public Class<?> getUriActivityClass();

    public Class<?> getImageActivityClass();

    public Class<?> getWebViewActivityClass();

    public Class<?> getServiceActivityClass();

    //// CELLPHONE & LOCATION CALLBACKS ////

    public void onLocationChanged(Location location, Date lastUpdateDate);

    public void onNetworkNotAvailable();

    public void onBluetoothEnabled(boolean enabled);

    public void onEnableNotif(boolean enabled);

    //// SCAN CALLBACKS ////

    public void onScanFinished();

    public void onBubbleFound(String address);

    public void onBubbleDisappeared(String address);

    /**
     * Called by Bubbles.chooseBubble with the upper-cased address.
     */
    public void onChooseBubble(String address);

    /**
     * Receives ScanHandler's own address list, passed without copying by
     * Bubbles.getCurrentBubbles.
     */
    public void onGetCurrentBubbles(List<String> addresses);

    //// BEACON CALLBACKS ////

    public void onBeaconFound(BubbleBeacon beacon);

    public void onBeaconDisappeared(BubbleBeacon beacon);

    public void onBeaconRegionChange(BubbleBeacon beacon);

    public void onReceivedBeaconNotification(int postID, String type, Intent intent);


    //// BLE CALLBACKS ////

    public void onStatsScenario(boolean state, int progression, int total);

    public void onValidateConfFile(String url);

    public void onFirmwareUpdateSuccess();

    public void onFirmwareUpdateErrors(int error);

    public void onReadOwnerName(String ownerName);

    public void onWriteOwnerName();

    public void onWriteDate(long timestamp);

    public void onReadDate(long timestamp);

    public void onWritePeriod();

    public void onWriteIfNotif();

    public void onWriteStandardNotif();

    public void onWriteDefaultPeriod(String address);

    public void onReadIfOwner(boolean state);

    public void onWritePeriodSchedule(String address);

}
