/*
 * Turns batches of scanned beacons into enter, exit and region-change events and reports each one
 * to a scenario web service and to the app's listener. The constructor starts a background loop
 * that waits on syncObject until myNotify wakes it. It then locks the handler, takes the median of
 * each beacon's distance samples and sorts the beacons nearest first. It compares the beacons with
 * the previous pass and rotates the lists. A successful scenario reply with an action becomes an
 * intent for BeaconNotifActivity. confirmScenarioThenRedirectToApp later confirms that scenario
 * and opens the app screen it names.
 */
package com.cyrara.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BeaconHandler {

    /**
     * Beacons from the last finished pass, compared against currentBeacons to tell which ones
     * entered and which ones left.
     */
    protected List<BubbleBeacon>   previousBeacons = null;
    /**
     * Beacons gathered since the last pass; after each pass they move to previousBeacons and this
     * list is cleared.
     */
    protected List<BubbleBeacon>   currentBeacons = null;
    /**
     * Parallel to currentBeacons by index: entry i holds the distance samples for beacon i, so
     * both lists must grow and clear together.
     */
    protected List<List<Double>>   currBeaconsDistance = null;

    private static final String    DEVICE_TYPE = "Android";

    /**
     * Zone names returned by getEventByDistance, sent as the action for beacons that stay in
     * range.
     */
    private static final String    IN_IMMEDIATE_REGION = "IN_IMMEDIATE_REGION";
    private static final String    IN_NEAR_REGION = "IN_NEAR_REGION";
    private static final String    IN_FAR_REGION = "IN_FAR_REGION";

    private static final String    ACTION_ENTER = "ENTER";
    private static final String    ACTION_EXIT = "EXIT";

    /**
     * Static, so one lock is shared by every BeaconHandler; notify wakes at most one waiting
     * thread.
     */
    private static final Object    syncObject = new Object();

    /**
     * Set in onPreExecute; the background loop keeps running while it stays true.
     */
    private boolean                beaconTaskIsOn = false;

    private Locale                 _localeObject = null;
    private String                 _batteryLevel = null;
    private String                 _timezone = null;

    /**
     * One record per major/minor pair holding the last reported event and its time, used to limit
     * how often region changes are reported.
     */
    private List<BubbleBeacon>     beaconsEvents = null;

    protected BeaconHandler() throws BubblesException
    {
        ML.e("SDK", "Create Beacon Handler.");

        initBeacon();

        // A new handler always has the flag false, so this starts the loop. The thread pool keeps
        // its endless waiting from holding up AsyncTasks on the default serial executor.
        if (beaconTaskIsOn == false)
            new BeaconTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initBeacon() throws BubblesException
    {
        ML.e("SDK", "Initialize Beacon...");
        if (previousBeacons == null)
            previousBeacons = new ArrayList<>();
        if (currentBeacons == null)
            currentBeacons = new ArrayList<>();
        if (currBeaconsDistance == null)
            currBeaconsDistance = new ArrayList<>();

        beaconsEvents = new ArrayList<>();
    }

    /** ------------ Beacon Task ------------- **/

    private class BeaconTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            ML.e("SDK", "Start Beacon task.......");
            beaconTaskIsOn = true;
        }

        @Override
        protected Void doInBackground(String... arg0)
        {
            while (beaconTaskIsOn == true)
            {
                // Each pass starts only after a notify. A notify sent while this thread is busy
                // with a pass wakes nothing, so beacons added meanwhile wait for the next wake.
                myWait();

                // The scan adds to the lists under the same lock, so a pass sees them whole.
                synchronized (BeaconHandler.this) {
                    handleScanReturn();
                    // Order matters: handleScanReturn needs both lists as they stand, and only
                    // afterwards does this pass become the previous one. Clearing both current
                    // lists keeps them aligned by index.
                    previousBeacons.clear();
                    previousBeacons.addAll(currentBeacons);
                    currentBeacons.clear();
                    currBeaconsDistance.clear();
                }
            }

            ML.e("SDK", "Stop Beacon task.");

            return null;
        }
    }

    /**
     * Blocks until myNotify() is called; both synchronize on the shared syncObject.
     */
    private void myWait()
    {
        synchronized (syncObject)
        {
            try {
                syncObject.wait();
            } catch (InterruptedException e)
            {
                // If interrupted, the wait returns early and the loop runs a pass without a
                // notify.
                e.printStackTrace();
            }
        }
    }

    protected void myNotify()
    {
        synchronized (syncObject)
        {
            syncObject.notify();
        }
    }

    /**
     * Linear search that compares only major and minor, ignoring case and uuid; it returns the
     * first match index or -1.
     */
    protected int doesListContainsThisBeacon(List<BubbleBeacon> list, String major, String minor)
    {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).major.equalsIgnoreCase(major) == true
                    && list.get(i).minor.equalsIgnoreCase(minor) == true)
                return i;
        return -1;
    }

    /**
     * Holds the same lock as the pass. With the current lists emptied, the next pass finds every
     * previous beacon missing and reports an EXIT for each.
     */
    protected synchronized void callExitOnAllBeacons()
    {
        if (currentBeacons != null) {
            currentBeacons.clear();
            currBeaconsDistance.clear();
        }
    }

    private void handleScanReturn()
    {
        // The median and the sort only run when there are beacons, since the median needs each
        // beacon's sample list.
        if (currentBeacons.size() > 0)
        {
            /** Calculate for each beacon the mediane of its distances **/
            calculateMedianeDistances();
            /** Order all beacons by distance **/
            orderCurrentBeaconsByDistance();
        }

        // Locale, battery level and UTC offset (format "Z", such as +0100) are captured once per
        // pass; every scenario call and a later confirmScenario reuse them.
        _localeObject = Locale.getDefault();
        _batteryLevel = getBatteryLevel();
        _timezone = new SimpleDateFormat("Z", _localeObject).format(new Date());

        // Enters first, then exits (previous beacons absent now), then beacons present in both
        // passes, which may report a zone change.
        for (BubbleBeacon beacon : currentBeacons)
        {
            if (doesListContainsThisBeacon(previousBeacons, beacon.major, beacon.minor) == -1)
                beaconNewlyInRange(beacon);
        }
        for (BubbleBeacon beacon : previousBeacons)
        {
            if (doesListContainsThisBeacon(currentBeacons, beacon.major, beacon.minor) == -1)
                beaconNotInRangeAnymore(beacon);
        }
        for (BubbleBeacon beacon : currentBeacons)
        {
            if (doesListContainsThisBeacon(previousBeacons, beacon.major, beacon.minor) != -1)
                beaconAlreadyInRangeBefore(beacon);
        }
    }

    /**
     * Records ENTER in beaconsEvents before the network call, so the record exists even when no
     * network is available.
     */
    private void beaconNewlyInRange(BubbleBeacon beacon)
    {
        beacon.event = ACTION_ENTER;
        actualizeBeaconsEvents(beacon);
        callScenario(beacon);
        Bubbles.instance.bi.onBeaconFound(beacon);
    }

    private void beaconNotInRangeAnymore(BubbleBeacon beacon)
    {
        beacon.event = ACTION_EXIT;
        actualizeBeaconsEvents(beacon);
        callScenario(beacon);
        Bubbles.instance.bi.onBeaconDisappeared(beacon);
    }

    private void beaconAlreadyInRangeBefore(BubbleBeacon beacon)
    {
        // A staying beacon is reported when its zone differs from the last recorded event, or when
        // 60,000 ms have passed since the last report. Example: a beacon at 2.0 m is
        // IN_NEAR_REGION. After ENTER it is reported at once because the event differs; 30 s later
        // it is not reported again, at 61 s it is. If it moves to 0.4 m, it becomes
        // IN_IMMEDIATE_REGION and is reported at once.
        beacon.event = getEventByDistance(beacon.distance);

        // Expects the record that actualizeBeaconsEvents made when this beacon entered.
        int i = doesListContainsThisBeacon(beaconsEvents, beacon.major, beacon.minor);
        long timestamp = new Date().getTime();

        if (beacon.event.equals(beaconsEvents.get(i).event) == false || timestamp >= (beaconsEvents.get(i).timestamp + (1000 * 60)))
        {
            beaconsEvents.get(i).event = beacon.event;
            beaconsEvents.get(i).timestamp = timestamp;

            callScenario(beacon);
            Bubbles.instance.bi.onBeaconRegionChange(beacon);
        }
    }

    private void callScenario(BubbleBeacon beacon)
    {
        // With no network the listener is told and no request is sent; the event stays recorded in
        // beaconsEvents.
        if (Bubbles.isNetworkAvailable() == false)
        {
            Bubbles.instance.bi.onNetworkNotAvailable();
            return;
        }

        ML.e("BEACON_resp", beacon.minor + " " + beacon.event);

        String uuid = beacon.uuid;
        String major = beacon.major;
        String minor = beacon.minor;
        String action = beacon.event;
        String localeName = _localeObject.toString();
        String deviceType = DEVICE_TYPE;
        String batteryLevel = _batteryLevel;
        String customerId = Bubbles.instance.userID;
        String appId = Bubbles.instance.registrationID;
        String timezone = _timezone;
        // Fixed default coordinates from ConstSDK are sent unless a current location is known.
        String latitude = "" + ConstSDK.PARIS_LATITUDE;
        String longitude = "" + ConstSDK.PARIS_LONGITUDE;

        if (Bubbles.mCurrentLocation != null)
        {
            latitude = "" + Bubbles.mCurrentLocation.getLatitude();
            longitude = "" + Bubbles.mCurrentLocation.getLongitude();
        }

        // The request is asynchronous; the callbacks below run later and do not return anything to
        // this pass.
        Bubbles.instance.restAdapter.create(WebServices.class).scenario(uuid, major, minor, action, localeName, deviceType, batteryLevel, customerId, appId,
                timezone, latitude, longitude, new Callback<ScenarioResponse>() {
                    @Override
                    public void success(ScenarioResponse mRs, Response mResponse)
                    {
                        if (mRs.success == true)
                        {
                            if (mRs.hasAction() == true)
                            {
                                Bundle b = new Bundle();
                                b.putSerializable("response", mRs);
                                Intent intent = new Intent(Bubbles.instance.ctx, BeaconNotifActivity.class);
                                intent.putExtras(b);

                                ML.e("Text in receivedBeaconNotification() {send} : [" + mRs.notificationText
                                        + "]");

                                // When the app is in the foreground and forceForeground is set,
                                // the notification screen opens directly; otherwise the listener
                                // gets a numeric id, the text and the intent.
                                if (Bubbles.isAppOnForeground() && Bubbles.instance.forceForeground) {
                                    Bubbles.instance.ctx.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } else {
                                    String scId = mRs.scenarioId;
                                    // The id comes from scenarioId: the part after "IBC" is split
                                    // on "ISC" and leading zeros are stripped from the second
                                    // piece. Then come the second and first characters of the
                                    // first piece, then that piece. Example: "xIBC12ISC00345"
                                    // gives "12" and "00345", then "345", then "21345".
                                    String[] MajMin = scId.split(Pattern.quote("IBC"))[1].split(Pattern.quote("ISC"));
                                    while(MajMin[1].startsWith("0"))
                                        MajMin[1] = MajMin[1].substring(1);
                                    scId = "" + MajMin[0].charAt(1) + MajMin[0].charAt(0) + MajMin[1];
                                    // Trailing digits are dropped until the value is at most
                                    // 1073741823 (2^30 - 1), so it fits an int. Example:
                                    // "1234567890" exceeds it and becomes "123456789".
                                    while (Long.valueOf(scId) > 1073741823)
                                        scId = scId.substring(0, scId.length()-1);
                                    Bubbles.instance.bi.onReceivedBeaconNotification(Integer.valueOf(scId),
                                            mRs.notificationText, intent);
                                }
                            }
                        } else
                        {
                            ML.e("SDK", mRs.errorMessage);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Reads back the ScenarioResponse that callScenario stored under "response"; only a response
     * with an action is confirmed and followed.
     */
    protected void confirmScenarioThenRedirectToApp(Intent intent)
    {
        Bundle b = intent.getExtras();
        if (b != null)
        {
            ScenarioResponse mRs = (ScenarioResponse) b.getSerializable("response");
            ML.e("SDK", "Response : " + ((mRs == null) ? "null" : mRs.toString()));

            if (mRs != null && mRs.hasAction() == true) {
                confirmScenario(mRs.scenarioHistoryId);
                redirectToApp(mRs);
            }
        }
    }

    private void confirmScenario(final String scenarioHistoryId)
    {
        if (Bubbles.isNetworkAvailable() == false)
        {
            Bubbles.instance.bi.onNetworkNotAvailable();
            return;
        }

        // Uses the timezone captured in the most recent pass, not at confirmation time.
        Bubbles.instance.restAdapter.create(WebServices.class).confirm(scenarioHistoryId, _timezone, new Callback<ConfirmResponse>() {
            @Override
            public void success(ConfirmResponse mRs, Response mResponse)
            {
                ML.e("SDK", mResponse.toString());
                if (mRs.success == true)
                {
                    ML.e("SDK", "Successful confirm scenario " + scenarioHistoryId);
                } else
                {
                    ML.e("SDK", mRs.errorMessage);
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                error.printStackTrace();
            }
        });
    }

    private void redirectToApp(ScenarioResponse mRs)
    {
        // A null intent means nothing is opened. The new-task flag lets the stored context start
        // an activity even when that context is not an Activity.
        Intent intent = mRs.getIntent();

        if (intent != null)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ML.e("Try startActivity() in redirect()");
                Bubbles.instance.ctx.startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                ML.e("SDK", e.getMessage());

                ML.e("Catch startActivity() in redirect()");
                // If the scenario's target activity is missing, the listener's default activity
                // opens instead.
                Intent intent2 = new Intent(Bubbles.instance.ctx, Bubbles.instance.bi.getDefaultActivityClass());
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bubbles.instance.ctx.startActivity(intent2);
            }
        }
    }

    private void calculateMedianeDistances()
    {
        // Pairs beacon i with sample list i in currBeaconsDistance.
        for (int i = 0; i < currentBeacons.size(); i++)
            currentBeacons.get(i).distance = mediane(sortDistances(currBeaconsDistance.get(i)));
    }

    /**
     * Selection sort that empties the given list and refills it in ascending order, so the
     * caller's list is reordered in place. Each round takes the smallest remaining value strictly
     * below the maximum, or index 0 when none is lower. Example: [3.0, 1.0, 2.0] gives 1.0, then
     * 2.0, then 3.0.
     */
    private List<Double> sortDistances(List<Double> distances)
    {
        List<Double> listTmp = new ArrayList<>();
        listTmp.addAll(distances);
        distances.clear();

        // define maxDistance
        double maxDistance = 0.0;
        for (double distance : listTmp)
            if (distance > maxDistance)
                maxDistance = distance;

        // Order distances ascending
        while (listTmp.size() > 0)
        {
            int iTmp = 0;
            double distanceTmp = maxDistance;

            for (int i = 0; i < listTmp.size(); i++)
                if (listTmp.get(i) < distanceTmp)
                {
                    iTmp = i;
                    distanceTmp = listTmp.get(i);
                }

            distances.add(listTmp.get(iTmp));
            listTmp.remove(iTmp);
        }
        return distances;
    }

    /**
     * Even counts average the two middle values: [1, 2, 4, 5] gives (4 + 2) / 2 = 3. Odd counts
     * take the middle one: [1, 2, 4] gives 2.
     */
    private double mediane(List<Double> distances)
    {
        if (distances.size() % 2 == 0)
            return (distances.get(distances.size() / 2) + distances.get(distances.size() / 2 - 1)) / 2;
        else
            return distances.get((distances.size() - 1) / 2);
    }

    /**
     * Same selection sort by median distance, so the loops in handleScanReturn handle the nearest
     * beacon first.
     */
    private void orderCurrentBeaconsByDistance()
    {
        List<BubbleBeacon> listTmp = new ArrayList<>();
        listTmp.addAll(currentBeacons);
        currentBeacons.clear();

        // define maxDistance
        double maxDistance = 0.0;
        for (BubbleBeacon beacon : listTmp)
            if (beacon.distance > maxDistance)
                maxDistance = beacon.distance;

        // Order beacons by ascending distance
        while (listTmp.size() > 0)
        {
            int iTmp = 0;
            double distanceTmp = maxDistance;

            for (int i = 0; i < listTmp.size(); i++)
                if (listTmp.get(i).distance < distanceTmp)
                {
                    iTmp = i;
                    distanceTmp = listTmp.get(i).distance;
                }

            currentBeacons.add(listTmp.get(iTmp));
            listTmp.remove(iTmp);
        }
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery intent
     * without keeping a registration. The percentage is level / scale * 100, rounded: 45 / 100
     * gives "45". Null is returned when there is no intent or a NullPointerException occurs.
     */
    private String getBatteryLevel()
    {
        String batteryLevel = null;

        try {
            Intent batteryStatus = Bubbles.instance.ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int value = -1;
            int scale = -1;
            if (batteryStatus != null) {
                value = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryLevel = Integer.toString(Math.round(((float) value / scale) * 100));
            }
            ML.e("SDK", "Battery level : " + value + " | scale : " + scale);
        } catch (NullPointerException e)
        {
            batteryLevel = null;
        }

        return batteryLevel;
    }

    private String getEventByDistance(Double distance)
    {
        // Below 0.5 is immediate, below 3 is near, anything else is far; 0.5 itself counts as near
        // and 3.0 as far.
        return (distance < 0.5) ? IN_IMMEDIATE_REGION : (distance < 3) ? IN_NEAR_REGION : IN_FAR_REGION;
    }

    /**
     * Adds a record for a new major/minor pair, or overwrites the event and time of the existing
     * one.
     */
    private void actualizeBeaconsEvents(BubbleBeacon beacon)
    {
        int i = doesListContainsThisBeacon(beaconsEvents, beacon.major, beacon.minor);
        long timestamp = new Date().getTime();
        if (i == -1)
            beaconsEvents.add(new BubbleBeacon(beacon.major, beacon.minor, beacon.event, timestamp));
        else
        {
            beaconsEvents.get(i).event = beacon.event;
            beaconsEvents.get(i).timestamp = timestamp;
        }
    }
}
