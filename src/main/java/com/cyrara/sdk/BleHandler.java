/*
 * Runs one BLE exchange at a time with the chosen Bubble on a background AsyncTask. The worker
 * thread copies the queued BleDatas items, binds BluetoothLeService to connect, authenticates,
 * registers notifications when needed, writes or reads each item, validates the configuration file
 * after a configuration write, and disconnects. If a GATT error occurs, it repeats this up to five
 * times. Each step sets `action`, starts a GATT request and blocks in myWait on a shared monitor;
 * the BleServiceCB callbacks that match `action` wake it through myNotify. A main-thread watchdog,
 * kept alive by each callback's timestamp, ends a try that hears nothing for ten seconds. All
 * state is static and shared between the caller, the worker thread, the main thread and the
 * callbacks.
 */
package com.cyrara.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleHandler {

    /**
     * Compared in startCheckingTimeout against timeout; both are whole seconds since the epoch.
     */
    private static final int TIME_TO_WAIT_BEFORE_TIMEOUT = 10; // 10 seconds

    /**
     * Values of action, which tells the callbacks which blocking step the worker thread is in, so
     * a callback only wakes the step that awaits its answer; NO_ACTION holds between steps.
     */
    private static final int NO_ACTION = -1;
    private static final int ACTION_CONNECT = 0;
    private static final int ACTION_AUTHENTICATE = 1;
    private static final int ACTION_REGISTER = 2;
    private static final int ACTION_SEND = 3;
    private static final int ACTION_VALIDATE_CONF_FILE = 4;
    private static final int ACTION_DISCONNECT = 5;

    /**
     * Monitor that myWait blocks on and myNotify signals; myWait, called from the SendTask steps,
     * is the only place that waits on it.
     */
    private static final Object syncObject = new Object();

    /**
     * Epoch seconds of the last sign of life; each try and each callback refreshes it, and the
     * watchdog fails the try once it is ten seconds old. It is -1 before the first try.
     */
    private static long timeout = -1;

    /**
     * Set in onServiceConnected and cleared on disconnect or service loss; while it is null,
     * writes and reads fall through to notifiedBeforeWait instead of waiting for an answer.
     */
    private static BluetoothLeService mBleService = null;
    /**
     * The single callback object handed to the service each time it connects.
     */
    private static BleHandler.BleServiceCB mBleServiceCB = new BleHandler.BleServiceCB();
    /**
     * True only once a bind has reached onServiceConnected with an address and started a
     * connection; disconnect unbinds and waits only in that case.
     */
    private static boolean isBound = false;
    /**
     * Set by the watchdog, a lost service, an error disconnect or a missing address; the remaining
     * steps of the try are skipped and the try is repeated. connect clears it at the start of each
     * try.
     */
    private static boolean gattError = false;

    /**
     * Cleared when a task starts; set in onPostExecute when every try of the run ended in error.
     */
    protected static boolean hasAbortedConnection = false;

    /**
     * Everything queued for the current run; each try copies it again, so a retry resends all
     * items. It is also the lock guarding both lists.
     */
    private static List<BleDatas> savedList = new ArrayList<>();
    /**
     * Working copy that send consumes from its head; items queued while a run is under way are
     * appended here too.
     */
    private static List<BleDatas> usedList = new ArrayList<>();

    /**
     * True from onPreExecute to onPostExecute; while it is set, new items join the running task
     * instead of starting another one.
     */
    protected static boolean isSending = false;
    /** Set by the sending thread itself when a step it is about to wait for cannot start. */
    private static boolean notifiedBeforeWait = false;
    /** Whether the send under way is a stats run's; the sends queued meanwhile wait in waitingList for its end. */
    private static boolean isStatsSending = false;
    /**
     * Replayed in order through addDatas when the stats run ends.
     */
    private static List<BleDatas> waitingList = new ArrayList<>();

    /**
     * Each step sets it before its request and resets it after its wait, so callbacks guarded by
     * it ignore answers that arrive between steps.
     */
    private static int action = NO_ACTION;

    /**
     * Callback kind of the item being sent; it chooses which handler runs when that item's write
     * or read completes.
     */
    private static int callbackType = -1;
    /**
     * Reset at the start of send and set by any fa01 write other than a date write; it makes
     * validateConfFile write the validation array.
     */
    private static boolean updateConfFile = false;
    /**
     * Copied from the item; when true, the step waits for both its write or read completion and a
     * characteristic change, in either order.
     */
    private static boolean waitForChange = false;

    /**
     * The two halves of a waitForChange step; whichever callback sets its half second is the one
     * that wakes the worker.
     */
    private static boolean writeReadIsDone = false;
    private static boolean changeIsDone = false;

    /**
     * Both must be set before onWritePeriodNotification reports the period write; they persist
     * across items and runs until then.
     */
    private static boolean periodColorNormal = false;
    private static boolean periodColorCharge = false;

    /**
     * Set by the colour write and consumed by the app-id write, which only then reports the
     * standard notification.
     */
    private static boolean writeStandardNotif = false;

    /**
     * Holds no instance state: every field is static, so all instances share one queue and one
     * connection.
     */
    protected BleHandler() throws BubblesException {
        ML.e("SDK", "Create Bluetooth Handler.");
    }

    /**
     * Null is ignored. During a stats run the item waits in waitingList; when idle, savedList
     * restarts with it and a new SendTask starts; otherwise it joins the running task under the
     * list lock. A new BleDatas is built from the caller's fields each time.
     */
    protected void addDatas(BleDatas obj) {
        if (obj != null) {
            ML.e("SDK", "Add array of datas to send to the Bubbles.");

            // The item does not join the stats run's connection; onPostExecute replays it once
            // that run ends.
            if (isStatsSending) {
                waitingList.add(obj);
            } else if (!isSending) {
                // Drops whatever a previous run left, such as the items of a run whose five tries
                // all failed.
                savedList.clear();
                savedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));

                boolean isStatsBypassing = false;
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind
                // other AsyncTasks; false makes it wait for the scan to stop listening.
                new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isStatsBypassing);
            } else {
                synchronized (savedList) { // the send under way copies and sends these lists on its own thread
                    savedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));
                    // Adding to usedList lets a send loop still draining pick the item up; adding
                    // to savedList keeps it for a retry.
                    usedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));
                }
            }
        }
    }

    /**
     * Works like addDatas, but a task it starts is a stats run: it skips the scan wait and sends
     * later addDatas items to waitingList. If a task is already running, the item only joins it
     * and no stats run is marked.
     */
    protected void addDatasWithBypass(BleDatas obj) {
        if (obj != null) {
            ML.e("SDK", "Add array of datas to send to the Bubbles, with bypass.");

            if (!isSending) {
                savedList.clear();
                savedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));

                boolean isStatsBypassing = true;
                // Set before the task starts, so from this point addDatas calls are held in
                // waitingList.
                isStatsSending = true;
                new SendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isStatsBypassing);
            } else {
                synchronized (savedList) { // the send under way copies and sends these lists on its own thread
                    savedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));
                    usedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));
                }
            }
        }
    }

    /**
     * Background worker; params[0] set to true skips the wait for the scan. onPreExecute and
     * onPostExecute run on the thread that started it and on the main thread respectively.
     */
    private static class SendTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ML.e("SDK", "Start send task.......");

            // executeOnExecutor calls onPreExecute before returning, so isSending is already true
            // when addDatas returns.
            isSending = true;
            hasAbortedConnection = false;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            boolean isStatsBypassing = false;
            if (params.length > 0) {
                isStatsBypassing = params[0];
            }

            // Polls every 100 ms until the scan handler stops listening; an interruption only
            // prints and polling goes on.
            while (Bubbles.instance.scanHandler.isListening && !isStatsBypassing) { // wait for the scan to stop listening
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Each try starts again from savedList: with three items and an error on the second,
            // the retry sends the first item again.
            for (int i = 5; i > 0; i--) { // 5 tries

                // Copy the savedList that can change to not crash the thread

                try {
                    // Copied under the same lock addDatas takes, so appends made during the copy
                    // cannot break the iteration.
                    synchronized (savedList) {
                        usedList.clear();
                        for (BleDatas obj : savedList) {
                            usedList.add(new BleDatas(obj.array, obj.characType, obj.sendType, obj.waitForChange, obj.callbackType));
                        }
                    }
                } catch (ConcurrentModificationException e) {
                    // Flagging the error makes onPostExecute treat the whole run as failed.
                    gattError = true;
                    return null;
                }

                // Stamped before the watchdog starts; a stale value such as -1 would fail its
                // first check immediately.
                timeout = new Date().getTime() / 1000;
                startCheckingTimeout();

                // Steps run in order and each blocks until its answer or a failure. After an error
                // the rest are skipped, but disconnect always runs so the service is unbound
                // before the next try.
                connect();
                if (!gattError) authenticate();
                if (!gattError) registerNotifications();
                if (!gattError) send();
                if (!gattError) validateConfFile();
                disconnect();
                try {
                    // Half-second pause after disconnecting, before the next try or the end of the
                    // task.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!gattError) break; // exit the loop only if did not find Gatt Error; what was queued after send() goes from onPostExecute
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ML.e("SDK", "Stop send task.");

            // The error flag is still set, so the last try failed; the current time is stored
            // under the chosen Bubble's stats key, as a successful stats deletion also does, and
            // ScanHandler receives false where that path passes true.
            if (gattError) {
                hasAbortedConnection = true;
                SharedPreferences sharedPref = Bubbles.instance.ctx.getSharedPreferences(Bubbles.BUBBLES_SDK_SHARED_PREFERENCES, Context.MODE_PRIVATE);

                String serial = Bubbles.instance.getChosenBubble();
                long time = new Date().getTime();
                String key = ConstSDK.STATS_SHARED_PREFERENCES_KEY + serial;
                // Epoch milliseconds stored as a decimal string.
                sharedPref.edit().putString(key, "" + time).apply();

                ScanHandler.myStatsNotify(false);
            }

            // Cleared before the replay, so the first replayed addDatas starts a new task and the
            // later ones join it.
            isSending = false;
            synchronized (savedList) {
                // After a success, items left in usedList arrived after send had drained the list;
                // e.g. two such items start one new task holding both.
                if (!gattError && !usedList.isEmpty()) { // queued after this task's last send: they go now
                    // Copied and cleared first, because each replayed addDatas after the first
                    // appends to usedList again.
                    List<BleDatas> late = new ArrayList<>(usedList);
                    usedList.clear();
                    for (BleDatas obj : late) Bubbles.instance.bleHandler.addDatas(obj);
                }
            }
            if (isStatsSending) { // the sends queued during the stats run's send go now, to the chosen Bubble
                // Cleared before replaying, so these addDatas calls are not sent back to
                // waitingList.
                isStatsSending = false;
                for (BleDatas obj : waitingList) Bubbles.instance.bleHandler.addDatas(obj);
                waitingList.clear();
            }

            ML.e("SDK", "/////////////////////////////////////");
            ML.e("SDK", "/////////////////////////////////////");
            ML.e("SDK", "////////// THIS IS THE END //////////");
            ML.e("SDK", "////////// THIS IS THE END //////////");
            ML.e("SDK", "////////// THIS IS THE END //////////");
            ML.e("SDK", "/////////////////////////////////////");
            ML.e("SDK", "/////////////////////////////////////");
        }
    }

    /**
     * Checks each second, on the main thread, that the Bubble answered within the last 10 s; when
     * it did not, the try ends in error and the step waiting for it is woken.
     */
    private static void startCheckingTimeout() {
        // Still alive while the stamp is newer than now minus ten seconds: with stamp 1000, now
        // 1009 gives 1000 > 999 and the check is rescheduled, but now 1010 gives 1000 > 1000,
        // which is false, so the try fails.
        if (timeout > new Date().getTime() / 1000 - TIME_TO_WAIT_BEFORE_TIMEOUT) {
            // Posted to the main looper because the caller, the SendTask worker thread, has no
            // looper of its own.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BleHandler.startCheckingTimeout();
                }
            }, 1000);
        } else {
            BleHandler.gattError = true;
            // Wakes whichever step is waiting so the try can reach disconnect.
            myNotify(false);
        }
    }

    /**
     * Clears the error flag for this try and binds the service. onServiceConnected starts the
     * connection and onServicesDiscovered wakes this wait; a missing address, an error disconnect
     * or the watchdog end it instead.
     */
    private static void connect() {
        ML.e("SDK", "Connect to the Bubble.");

        action = ACTION_CONNECT;
        gattError = false;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        Bubbles.instance.ctx.bindService(new Intent(Bubbles.instance.ctx, BluetoothLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        ML.e("SDK", "Wait for discovering service & characs...");
        myWait();
        ML.e("SDK", "Notified that service & characs are discovered !");
        action = NO_ACTION;
    }

    /**
     * Challenge-response: fa02 is read, onCharacteristicRead writes back an MD5 digest of the
     * value, and the completion of that write wakes this wait. Without a service or fa02, the wait
     * returns immediately.
     */
    private static void authenticate() {
        ML.e("SDK", "Authenticate to the Bubble.");

        action = ACTION_AUTHENTICATE;
        // BleDatas.charac is the one current characteristic used by both write and read helpers;
        // every step sets it before its request.
        BleDatas.charac = BleDatas.fa02;
        readCharacteristic();
        ML.e("SDK", "Wait for authentication...");
        myWait();
        ML.e("SDK", "Notified that authentication is done !");
        action = NO_ACTION;
    }

    /**
     * Registers only when a queued item targets fa01: notifications are enabled locally, the
     * enable value is written to the descriptor, and onDescriptorWrite wakes this wait.
     */
    private static void registerNotifications() {
        ML.e("SDK", "Register on Notifications of the Bubble.");

        action = ACTION_REGISTER;
        boolean needToRegister = false;
        // Iterated under the lock because addDatas may append at the same time.
        synchronized (savedList) {
            for (BleDatas obj : usedList) {
                if (obj.characType == BleDatas.CHARAC_FA01) needToRegister = true;
            }
        }
        if (needToRegister) {
            BluetoothLeService.bleGatt.setCharacteristicNotification(BleDatas.fa01, true);
            BluetoothGattDescriptor descriptor = BleDatas.fa01.getDescriptor(UUID.fromString(BleDatas.DESCRIPTOR_UUID));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            BluetoothLeService.bleGatt.writeDescriptor(descriptor);
            ML.e("SDK", "Wait for register...");
            myWait();
            ML.e("SDK", "Notified that register is done !");
        }
        action = NO_ACTION;
    }

    /**
     * For each head item it chooses the characteristic, resets the per-item flags, writes or
     * reads, waits, and only then removes the head, so items appended meanwhile stay queued behind
     * it.
     */
    private static void send() {
        ML.e("SDK", "Send to the Bubble.");

        action = ACTION_SEND;
        updateConfFile = false;
        while (usedList.size() > 0) {
            BleDatas obj;
            synchronized (savedList) {
                obj = usedList.get(0);
            }
            // When characType matches none of the six, charac keeps the characteristic used by the
            // previous request.
            if (obj.characType == BleDatas.CHARAC_FA01) BleDatas.charac = BleDatas.fa01;
            if (obj.characType == BleDatas.CHARAC_FA02) BleDatas.charac = BleDatas.fa02;
            if (obj.characType == BleDatas.CHARAC_FA03) BleDatas.charac = BleDatas.fa03;
            if (obj.characType == BleDatas.CHARAC_FA04) BleDatas.charac = BleDatas.fa04;
            if (obj.characType == BleDatas.CHARAC_FA05) BleDatas.charac = BleDatas.fa05;
            if (obj.characType == BleDatas.CHARAC_FA06) BleDatas.charac = BleDatas.fa06;
            waitForChange = obj.waitForChange;
            // Both halves are reset before each request so flags left by the previous item cannot
            // wake this one early.
            writeReadIsDone = false;
            changeIsDone = false;
            callbackType = obj.callbackType;
            // A fa01 write with the date callback leaves the flag alone, while any other fa01
            // write sets it, and it stays set for the rest of the try.
            if (BleDatas.charac == BleDatas.fa01 && obj.sendType == BleDatas.WRITE_TYPE && callbackType != BleDatas.CALLBACK_WRITE_DATE /* don't change configuration file if we just set the date */)
                updateConfFile = true;
            // fa01 is always written whatever sendType says; other characteristics are written for
            // WRITE_TYPE and read otherwise.
            if (BleDatas.charac == BleDatas.fa01 || obj.sendType == BleDatas.WRITE_TYPE) {
                writeCharacteristic(obj.array, true);
            } else {
                readCharacteristic();
            }
            ML.e("SDK", "Wait for writing/reading on charac...");
            myWait();
            ML.e("SDK", "Charac is written/read !");
            synchronized (savedList) {
                usedList.remove(0);
            }
        }
        action = NO_ACTION;
    }

    /**
     * Writes the fixed validation array to fa01 once per try; onCharacteristicWrite, under this
     * action, passes the result to onValidateConfFile and wakes the wait.
     */
    private static void validateConfFile() {
        ML.e("SDK", "Update Configuration file.");

        action = ACTION_VALIDATE_CONF_FILE;
        if (updateConfFile) {
            BleDatas.charac = BleDatas.fa01;
            // No change notification is awaited for this write.
            waitForChange = false;
            callbackType = BleDatas.CALLBACK_VALIDATE_CONF_FILE;
            writeCharacteristic(BleDatas.VALIDATE_CONF_FILE_ARRAY, true);
            ML.e("SDK", "Wait for validating configuration file...");
            myWait();
            ML.e("SDK", "Configuration file is validated !");
        }
        action = NO_ACTION;
    }

    /**
     * mBleService is cleared first so later write or read helpers fall through. The wait covers
     * the unbind, which is answered by onUnbind after 500 ms or by onConnectionStateDisconnected;
     * when not bound it returns at once.
     */
    private static void disconnect() {
        ML.e("SDK", "Disconnect to the Bubble.");

        action = ACTION_DISCONNECT;
        mBleService = null;
        if (isBound) {
            isBound = false;
            Bubbles.instance.ctx.unbindService(mServiceConnection);
            ML.e("SDK", "Wait for disconnecting...");
            myWait();
            ML.e("SDK", "Disconnected !");
        }
        action = NO_ACTION;
    }

    /**
     * onSyncObject is false for the authentication response written from the read callback, where
     * the flag is left untouched.
     */
    private static void writeCharacteristic(byte[] arrayToWrite, boolean onSyncObject) {
        ML.e("SDK", "Write characteristic...");

        if (mBleService != null && BleDatas.charac != null) {
            BleDatas.charac.setValue(arrayToWrite);
            // WRITE_TYPE_DEFAULT requests a write with response, so onCharacteristicWrite reports
            // its completion.
            BleDatas.charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBleService.writeCharacteristic(BleDatas.charac);
        } else {
            // This thread waits next: the wait that follows returns at once.
            if (onSyncObject) notifiedBeforeWait = true;
        }
    }

    private static void readCharacteristic() {
        ML.e("SDK", "Read characteristic...");

        if (mBleService != null && BleDatas.charac != null) {
            mBleService.readCharacteristic(BleDatas.charac);
        } else {
            notifiedBeforeWait = true;
        }
    }

    /**
     * The flag is checked under the lock, so one set by this same thread before waiting is
     * honoured; it is cleared after every wait and so applies once. A myNotify sent while nobody
     * waits is not remembered, and an interruption ends the wait like a notify.
     */
    private static void myWait() {
        synchronized (syncObject) {
            try {
                if (!notifiedBeforeWait) syncObject.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            notifiedBeforeWait = false;
        }
    }

    /**
     * When withWait is true, the calling thread sleeps 100 ms before signalling; the callbacks
     * pass true, while the watchdog and the missing-address path pass false.
     */
    protected static void myNotify(boolean withWait) {
        if (withWait) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (syncObject) {
            syncObject.notify();
        }
    }

    //----------------------------------------------------------------------------------------------
    // CONNEXION TO BLE SERVICE
    //----------------------------------------------------------------------------------------------

    private static final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Stamps the time, takes the service and registers the callbacks, then starts the
        // connection when the scan handler has an address.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ML.e("SDK", "ServiceConnection - onServiceConnected");

            timeout = new Date().getTime() / 1000;

            mBleService = ((BluetoothLeService.LocalBinder) service).getService();
            mBleService.setBLEServiceCb(mBleServiceCB);
            if (Bubbles.instance.scanHandler.address != null) {
                isBound = true;
                mBleService.connect();
            } else {
                // No bubble chosen: nothing to connect to, so the attempt fails at once and wakes
                // connect(), instead of leaving it and every later send waiting.
                gattError = true;
                Bubbles.instance.ctx.unbindService(mServiceConnection);
                myNotify(false);
            }
        }

        // Marks the try failed without waking anyone; the waiting step ends through another
        // callback or the watchdog.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ML.e("SDK", "ServiceConnection - onServiceDisconnected");

            timeout = new Date().getTime() / 1000;

            mBleService = null;
            gattError = true;
        }
    };


    /**
     * Each callback refreshes timeout first, so any activity keeps the watchdog alive; each then
     * acts only when action matches the step that is waiting.
     */
    protected static class BleServiceCB implements BluetoothLeService.BLEServiceCallback {

        @Override
        public void onServicesDiscovered() {
            ML.e("SDK", "BleServiceCB - onServicesDiscovered");

            timeout = new Date().getTime() / 1000;

            // Services and characteristics are matched by their full UUID string, built from three
            // parts and compared case-insensitively. A characteristic not found keeps the value
            // from an earlier connection, and only ACTION_CONNECT is woken, after the first
            // matching service.
            for (BluetoothGattService gattService : mBleService.getSupportedGattServices()) {
                if (gattService.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_SERVICE_ADVERTISING + BleDatas.UUID_BUBBLE_END)) {
                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_CONFIG_FILE + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa01 = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_AUTHENT + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa02 = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_OWNER + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa03 = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_NOTIF_STANDARD + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa04 = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_NOTIF_IF + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa05 = gattCharacteristic;
                        }
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(BleDatas.UUID_BUBBLE_START + BleDatas.UUID_BUBBLE_MID_CHARAC_STATS + BleDatas.UUID_BUBBLE_END)) {
                            BleDatas.fa06 = gattCharacteristic;
                        }
                    }
                    ML.e("SDK", "All characs are discovered.");
                    if (action == ACTION_CONNECT) {
                        myNotify(true);
                        break;
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(String descriptor) {
            ML.e("SDK", "BleServiceCB - onDescriptorWrite : " + descriptor);

            timeout = new Date().getTime() / 1000;

            // Only the registration step waits for this answer.
            if (action == ACTION_REGISTER) {
                myNotify(true);
            }
        }

        @Override
        public void onDescriptorRead(String descriptor) {
            // Only refreshes the watchdog; no step waits for a descriptor read.
            ML.e("SDK", "BleServiceCB - onDescriptorRead : " + descriptor);

            timeout = new Date().getTime() / 1000;
        }

        @Override
        public void onCharacteristicWrite(String characteristic) {
            ML.e("SDK", "BleServiceCB - onCharacteristicWrite : " + characteristic);

            timeout = new Date().getTime() / 1000;

            // During authentication, this is the completion of the digest written back to fa02,
            // which ends that step.
            if (action == ACTION_AUTHENTICATE) {
                myNotify(true);
            } else if (action == ACTION_SEND && waitForChange) {
                // First or second half of a waitForChange item; the change callback supplies the
                // other half.
                writeReadIsDone = true;
                if (changeIsDone) {
                    myNotify(true);
                }
            } else if (action == ACTION_SEND && !waitForChange) {
                // Without a change to wait for, the item's handler runs here and the worker is
                // woken right after it, so the handler finishes before the next item is sent.
                if (callbackType == BleDatas.CALLBACK_WRITE_DATE) onWriteDate(characteristic);
                if (callbackType == BleDatas.CALLBACK_WRITE_PERIOD_COLOR_NORMAL) onWritePeriodColor();
                if (callbackType == BleDatas.CALLBACK_WRITE_PERIOD_COLOR_CHARGE) onWritePeriodColorCharge();
                if (callbackType == BleDatas.CALLBACK_WRITE_PERIOD_NOTIFICATION) onWritePeriodNotification();
                if (callbackType == BleDatas.CALLBACK_WRITE_DEFAULT_PERIOD) onWriteDefaultPeriod(characteristic);
                if (callbackType == BleDatas.CALLBACK_WRITE_PERIOD_SCHEDULE) onWritePeriodSchedule(characteristic);
                if (callbackType == BleDatas.CALLBACK_WRITE_STANDARD_NOTIF_COLOR) onWriteStandardNotifColor();
                if (callbackType == BleDatas.CALLBACK_WRITE_STANDARD_NOTIF_APPID) onWriteStandardNotifAppID();
                if (callbackType == BleDatas.CALLBACK_WRITE_BEACON_MAJOR) onWriteBeaconMajor();
                if (callbackType == BleDatas.CALLBACK_WRITE_BEACON_MINOR) onWriteBeaconMinor();
                if (callbackType == BleDatas.CALLBACK_WRITE_BEACON_POWER) onWriteBeaconPower();
                if (callbackType == BleDatas.CALLBACK_WRITE_EDDYSTONE_POWER) onWriteEddystonePower();
                if (callbackType == BleDatas.CALLBACK_WRITE_EDDYSTONE_NID) onWriteEddystoneNID();
                if (callbackType == BleDatas.CALLBACK_WRITE_EDDYSTONE_BID) onWriteEddystoneBID();
                if (callbackType == BleDatas.CALLBACK_WRITE_EDDYSTONE_PREFIX) onWriteEddystonePrefix();
                if (callbackType == BleDatas.CALLBACK_WRITE_EDDYSTONE_URL) onWriteEddystoneURL();
                if (callbackType == BleDatas.CALLBACK_WRITE_OWNER_NAME) onWriteOwnerName();
                if (callbackType == BleDatas.CALLBACK_SEND_STANDARD_NOTIF) onSendStandardNotif();
                if (callbackType == BleDatas.CALLBACK_SEND_CUSTOM_NOTIF) onSendCustomNotif();
                if (callbackType == BleDatas.CALLBACK_WRITE_IF_NOTIF) onWriteIfNotif();
                // A successful stats deletion records the time under the chosen Bubble's key and
                // reports true to ScanHandler.
                if (callbackType == BleDatas.CALLBACK_DELETE_STATS) {
                    // For stats date, we have to store it by connected Bubble, so we add it to the key
                    SharedPreferences sharedPref = Bubbles.instance.ctx.getSharedPreferences(Bubbles.BUBBLES_SDK_SHARED_PREFERENCES, Context.MODE_PRIVATE);

                    String serial = Bubbles.instance.getChosenBubble();
                    long time = new Date().getTime();
                    String key = ConstSDK.STATS_SHARED_PREFERENCES_KEY + serial;
                    sharedPref.edit().putString(key, "" + time).apply();

                    ScanHandler.myStatsNotify(true);
                    onStatsScenario();
                }
                myNotify(true);
            } else if (action == ACTION_VALIDATE_CONF_FILE) {
                if (callbackType == BleDatas.CALLBACK_VALIDATE_CONF_FILE) onValidateConfFile(characteristic);
                myNotify(true);
            }
        }

        @Override
        public void onCharacteristicRead(String characteristic) {
            ML.e("SDK", "BleServiceCB - onCharacteristicRead : " + characteristic);

            timeout = new Date().getTime() / 1000;

            if (action == ACTION_AUTHENTICATE) {
                // The read value, a hex string, is joined with BUBBLE_CHALLENGE, turned into
                // bytes, MD5-hashed and written to charac, which is still fa02; no wake here
                // because the write's own callback ends the step.
                writeCharacteristic(BleDatas.byteArrayToMD5(BleDatas.hexStringToByteArray(characteristic + BleDatas.BUBBLE_CHALLENGE)), false);
            } else if (action == ACTION_SEND && waitForChange) {
                writeReadIsDone = true;
                if (changeIsDone) {
                    myNotify(true);
                }
            } else if (action == ACTION_SEND && !waitForChange) {
                if (callbackType == BleDatas.CALLBACK_READ_IF_OWNER) onReadIfOwner(characteristic);
                if (callbackType == BleDatas.CALLBACK_READ_STATS) RabbitMQ.statsScenario(characteristic);
                myNotify(true);
            }
        }

        @Override
        public void onCharacteristicChange(String characteristic) {
            ML.e("SDK", "BleServiceCB - onCharacteristicChange : " + characteristic);

            timeout = new Date().getTime() / 1000;

            // A notification from the Bubble; the owner-name and date handlers parse it before
            // this half is marked done.
            if (action == ACTION_SEND && waitForChange) {
                if (callbackType == BleDatas.CALLBACK_READ_OWNER_NAME) onReadOwnerName(characteristic);
                if (callbackType == BleDatas.CALLBACK_READ_DATE) onReadDate(characteristic);
                changeIsDone = true;
                if (writeReadIsDone) {
                    myNotify(true);
                }
            }
        }

        @Override
        public void onConnectionStateDisconnected() {
            ML.e("SDK", "BleServiceCB - onConnectionStateDisconnected");

            timeout = new Date().getTime() / 1000;

            // Any status other than GATT_SUCCESS marks the try failed; either way the waiting
            // step, usually connect or disconnect, is woken.
            if (BluetoothLeService.mStatus != BluetoothGatt.GATT_SUCCESS) { // Case GATT_ERROR == 133 for example (for now, we only check if we've got an Gatt error)
                ML.e("SDK", "////////////////////////////////////////////////////////////////////////////////");
                ML.e("SDK", "////////////////////////////////////////////////////////////////////////////////");
                ML.e("SDK", "////////// GATT ERROR - ON CONNECTION STATE DISCONNECTED - STATUS 133 //////////");
                ML.e("SDK", "////////// GATT ERROR - ON CONNECTION STATE DISCONNECTED - STATUS 133 //////////");
                ML.e("SDK", "////////// GATT ERROR - ON CONNECTION STATE DISCONNECTED - STATUS 133 //////////");
                ML.e("SDK", "////////////////////////////////////////////////////////////////////////////////");
                ML.e("SDK", "////////////////////////////////////////////////////////////////////////////////");
                gattError = true;
            }
            myNotify(true);
        }

        @Override
        public void onUnbind() {
            ML.e("SDK", "BleServiceCB - onUnbind");

            timeout = new Date().getTime() / 1000;

            // Handler() binds to the looper of the thread calling onUnbind; after 500 ms it wakes
            // only a disconnect that is still waiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (action == ACTION_DISCONNECT) {
                        myNotify(true);
                    }
                }
            }, 500);
        }
    }

    /**
     * Takes 15 bytes from offset 3 of the value, so the input must hold at least 18 bytes; decodes
     * them as ASCII and keeps only characters 32 to 126, so zero padding after a short name is
     * dropped.
     */
    private static void onReadOwnerName(String input) {
        byte[] value = new byte[15];
        System.arraycopy(BleDatas.hexStringToByteArray(input), 3, value, 0, value.length);
        String resultHex = BleDatas.hexStringToAsciiString(BleDatas.byteArrayToHexString(value));
        String result = "";
        for (int i = 0; i < value.length; i++) {
            char c = resultHex.charAt(i);
            if (c >= 32 && c < 127) {
                result += c;
            }
        }
        Bubbles.instance.bi.onReadOwnerName(result);
    }

    /**
     * Bytes 3 to 6 form a little-endian unsigned count of seconds: 00 E1 F5 05 gives 0x05F5E100,
     * that is 100000000 s, reported as 100000000000 ms.
     */
    private static void onWriteDate(String input) {
        byte[] value = new byte[4];
        System.arraycopy(BleDatas.hexStringToByteArray(input), 3, value, 0, value.length);
        long result = 0;
        for (int i = 0; i < value.length; i++) {
            // The 0xffL mask stops sign extension, since a byte such as 0xF5 is -11 as a Java byte
            // and would otherwise subtract.
            result += (value[i] & 0xffL) << (8 * i);
        }
        Bubbles.instance.bi.onWriteDate(1000 * result);
    }

    /**
     * Decodes the change notification the same way as onWriteDate.
     */
    private static void onReadDate(String input) {
        byte[] value = new byte[4];
        System.arraycopy(BleDatas.hexStringToByteArray(input), 3, value, 0, value.length);
        long result = 0;
        for (int i = 0; i < value.length; i++) {
            result += (value[i] & 0xffL) << (8 * i);
        }
        Bubbles.instance.bi.onReadDate(1000 * result);
    }

    private static void onWritePeriodColor() {
        periodColorNormal = true;
    }

    private static void onWritePeriodColorCharge() {
        periodColorCharge = true;
    }

    /**
     * Reports the period write only after both colour writes have been seen, then re-arms both
     * flags.
     */
    private static void onWritePeriodNotification() {
        if (periodColorNormal && periodColorCharge) {
            periodColorNormal = false;
            periodColorCharge = false;
            Bubbles.instance.bi.onWritePeriod();
        }
    }

    private static void onWriteDefaultPeriod(String input) {
        Bubbles.instance.bi.onWriteDefaultPeriod(input);
    }

    private static void onWritePeriodSchedule(String input) {
        Bubbles.instance.bi.onWritePeriodSchedule(input);
    }

    private static void onWriteStandardNotifColor() {
        writeStandardNotif = true;
    }

    /**
     * Reports only when the colour write came first; the flag is consumed so one report matches
     * one colour and app-id pair.
     */
    private static void onWriteStandardNotifAppID() {
        if (writeStandardNotif) {
            writeStandardNotif = false;
            Bubbles.instance.bi.onWriteStandardNotif();
        }
    }

    private static void onWriteBeaconMajor() {

    }

    private static void onWriteBeaconMinor() {

    }

    private static void onWriteBeaconPower() {

    }

    private static void onWriteEddystonePower() {

    }

    private static void onWriteEddystoneNID() {

    }

    private static void onWriteEddystoneBID() {

    }

    private static void onWriteEddystonePrefix() {

    }

    private static void onWriteEddystoneURL() {

    }

    private static void onValidateConfFile(String input) {
        Bubbles.instance.bi.onValidateConfFile(input);
    }

    /**
     * Ownership is recorded before the write is reported.
     */
    private static void onWriteOwnerName() {
        BleDatas.addOwnershipOfCurrentBubble();
        Bubbles.instance.bi.onWriteOwnerName();
    }

    private static void onReadIfOwner(String input) {
        // True for "01" or "02"; any other answer, "00" included, counts as not owner.
        Bubbles.instance.bi.onReadIfOwner(input.equals("01") || input.equals("02"));
    }

    private static void onSendStandardNotif() {

    }

    private static void onSendCustomNotif() {

    }

    private static void onWriteIfNotif() {
        Bubbles.instance.bi.onWriteIfNotif();
    }

    private static void onStatsScenario() {

    }

}
