package com.cyrara.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs the periodic BLE scan loop, compares the Bubble addresses found in each scan with the
 * previous scan, records iBeacon distances, and then runs the stats scenario on every Bubble
 * found. A scan cycle ends only when endScan wakes the thread blocked in scan().
 */
@TargetApi(18)
public class ScanHandler {

	public static final String BUBBLE_GENERIC_START_OF_NAME = "Bubble2-";
	/**
	 * These are the last 5 characters of a MAC. For example, "EE:FF" becomes "EEFF" once the colon
	 * is removed, and the device name must end with that.
	 */
	public static final int MAC_ADDRESS_MINOR_LENGTH = 5;
	
	/**
	 * Always true, so the legacy LeScanCallback path is taken on every API level.
	 */
	private static final boolean useOnlyOldScan = true;
	
	private Object scanCallback = null;
	protected BluetoothAdapter mBleAdapter = null;
	/**
	 * Bound to the looper of the thread that constructs ScanHandler. That thread must have a
	 * looper, and the stop runnable runs on it.
	 */
	private Handler mHandler = new Handler();
	private boolean scanTaskIsOn = false;
	protected boolean isScanning = false;
	/** True while the scan listens; a send queued meanwhile waits for it to stop. */
	protected volatile boolean isListening = false;
	private List<String> prevAdds = new ArrayList<String>();
	private List<String> currAdds = new ArrayList<String>();
	protected List<String> addresses = new ArrayList<String>();
	protected String address = null;
	/** The Bubble chosen through setAddress: a stats run chooses each of its own, then gives this one back if set. */
	private String chosenAddress = null;
	private final List<String> statsAddresses = new ArrayList<String>();

	private static final int ONE_MINUTE = 1000 * 60;
	private static final int ONE_SECOND = 1000;
	private static final int SCAN_DEBUG_GAP = 20 * ONE_SECOND;
	/**
	 * A gap is the sleep between scans and a duration is how long each scan listens. For example,
	 * in the background at home the handler listens for 500 ms every 2 minutes.
	 */
	private static final int SCAN_FOREGROUND_HOME_GAP = 10 * ONE_SECOND;
	private static final int SCAN_FOREGROUND_HOME_DURATION = 500;
	private static final int SCAN_BACKGROUND_HOME_GAP = 2 * ONE_MINUTE;
	private static final int SCAN_BACKGROUND_HOME_DURATION = 500;
	private static final int SCAN_FOREGROUND_OUTSIDE_GAP = 10 * ONE_SECOND;
	private static final int SCAN_FOREGROUND_OUTSIDE_DURATION = 5 * ONE_SECOND;
	private static final int SCAN_BACKGROUND_OUTSIDE_GAP = 30 * ONE_SECOND;
	private static final int SCAN_BACKGROUND_OUTSIDE_DURATION = 5 * ONE_SECOND;
	
	/**
	 * Shared between StatsTask and myStatsNotify, which may run on different threads.
	 */
	private static int nbSuccess,nbFail;
	
	private static final Object syncObject = new Object();
	private static final Object syncStatsObject = new Object();
	/** Set by a notify and cleared by the wait it ends, so a notify that comes first is not lost. */
	private static boolean notified = false;
	private static boolean statsNotified = false;

	/**
	 * Class constructor : initialize Bluetooth LE and start scanning.
	 */
	protected ScanHandler() throws BubblesException {
		ML.e("SDK","Create Scan Handler.");
		// Initialization is asynchronous, so mBleAdapter is still null when the constructor
		// returns. Passing true makes InitTask start the scan loop afterwards.
		new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}

	/**
	 * Initialize Bluetooth LE adapter.
	 */
	private void initBle() {
		ML.e("SDK","Initialize Bluetooth Adapter");

		mBleAdapter = ((BluetoothManager) Bubbles.instance.ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		if (useOnlyOldScan || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					handleScanReturn(device, scanRecord, rssi);
				}
			};
		}
	}

	/**
	 * Start scanning for Bubbles BLE devices.
	 */
	protected void startScan() {
		// scanTaskIsOn is set in ScanTask.onPreExecute, so only one loop runs at a time.
		if (!scanTaskIsOn) {
			new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Do the scan for the current scan duration and return scan results to scanCallback. One scan
	 * at a time: a forced scan waits for the one of the loop, and the other way round.
	 */
	private synchronized void scan(){
		// A notify left from an earlier scan does not end this one's waits.
		synchronized (syncObject) { notified = false; }
		//If sending data, wait for the end.
		while(BleHandler.isSending){
			try {
				Thread.sleep(ONE_SECOND);
			} catch (InterruptedException e) { e.printStackTrace(); }
		}

		// Passing false makes InitTask only notify after initBle, so this thread resumes once the
		// adapter is fetched again.
		if (mBleAdapter == null || !mBleAdapter.isEnabled()) {
			new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
			
			myWait();

			// If the adapter is still unusable, report every Bubble as gone, exit all beacons and
			// stop the ScanTask loop.
			if (mBleAdapter == null || !mBleAdapter.isEnabled()) {
				deleteAllBubblesData();
   				if (Bubbles.instance != null) {
   					Bubbles.instance.beaconHandler.callExitOnAllBeacons();
   				}

   				scanTaskIsOn = false;
   				endScan();

				return;
			}
		}


		if (useOnlyOldScan || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			ML.e("SDK","Start scanning...");


			isScanning = true;
			isListening = true;
			mBleAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);

			//Stop the scan after x seconds
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					ML.e("TRAME_BUG", "0201061AFF4C000215 #############################################");

					ML.e("SDK","Stop scanning.");
					if (mBleAdapter != null) {
						mBleAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
					}
					isListening = false;
					// Must run before startStatsScenario, which copies addresses.
					checkPreviousAndCurrentAddresses();

					startStatsScenario();
				}
			}, getScanDuration());


			// Blocks until endScan, which runs after the stats scenario, so the next scan cycle
			// cannot start before that scenario ends.
			myWait();
		}
	}

	/**
	 * Delete all data on this Bubble.
	 * 
	 * Emulate a Bubble disappearance
	 */
	private void deleteAllBubblesData(){
		// With currAdds empty, the comparison reports every previously seen address as
		// disappeared.
		if (currAdds != null){
			currAdds.clear();
			checkPreviousAndCurrentAddresses();
		}
	}
	
	
	/**
	 * Handles BLE scan return.
	 */
	private void handleScanReturn(BluetoothDevice device, byte[] _trame, int rssi){
		if (device != null) {
			String _address = device.getAddress();
			if (_address != null && !_address.isEmpty()) {
				_address = _address.toUpperCase();
				//Bubble BLE
				String name = device.getName();

				// For example, "AA:BB:CC:DD:EE:FF" gives "EEFF". The address is upper-cased first,
				// so a lower-case name suffix does not match.
				String endOfName = _address.substring(_address.length() - MAC_ADDRESS_MINOR_LENGTH, _address.length()).replace(":","");
				if (name != null && !name.isEmpty() && name.startsWith(BUBBLE_GENERIC_START_OF_NAME) && name.endsWith(endOfName)){
					// currAdds feeds the next comparison. addresses is updated immediately so
					// setAddress can choose a Bubble while the scan is still running.
					if (!currAdds.contains(_address)) {
						currAdds.add(_address);
					}
					if (!addresses.contains(_address)) {
						ML.e("SDK","BL Device Found - Bubble2 found ! Name : [" + device.getName() + "] | Address : [" + _address + "]");							
						addresses.add(_address);
					}				
				}

				//Bubble iBeacon
				if (_trame != null && _trame.length >= 30) {
					
					
					
					// The hex text has two characters per byte: a 9-byte prefix at [0,18), a
					// 16-byte UUID at [18,50), 2-byte major and minor, and a 1-byte tx power at
					// [58,60). The 30-byte minimum guarantees 60 characters.
					String trame = BleDatas.byteArrayToHexString(_trame);
					String iBeaconPrefix = trame.substring(0, 18);
					String uuid = trame.substring(18, 50);
					String major = trame.substring(50, 54);
					String minor = trame.substring(54, 58);
					String txPower = trame.substring(58, 60);

					for(UUID bubbleUUID : Bubbles.instance.UUIDs){
						//Correct iBeacon prefix + Correct uuid
						if (iBeaconPrefix.equalsIgnoreCase(Bubbles.IBEACON_APPLE_PREFIX) && bubbleUUID.toString().replace("-", "").equalsIgnoreCase(uuid)){
							// For example, tx power "C5" gives 197 - 255 = -58.
							double distance = calculateDistance(Integer.parseInt(txPower, 16) - 0xff, rssi);
							// The beacon handler reads and clears these lists on its own thread, under the same lock.
							synchronized (Bubbles.instance.beaconHandler) {
								// currentBeacons and currBeaconsDistance are parallel lists. Index i
								// in one must always refer to the same beacon as index i in the other.
								if (Bubbles.instance.beaconHandler.doesListContainsThisBeacon(Bubbles.instance.beaconHandler.currentBeacons,
										major, minor) == -1) {
									ML.e("SDK","BL Device Found - Bubble iBeacon found ! Datas : [" + major + " | " + minor + " | " + (Integer.parseInt(txPower, 16) - 0xff) + " | " + rssi + "]");
									Bubbles.instance.beaconHandler.currentBeacons.add(new BubbleBeacon(uuid, major, minor, distance));
									List<Double> list = new ArrayList<Double>();
									list.add(distance);
									Bubbles.instance.beaconHandler.currBeaconsDistance.add(list);
								} else {
									// A known beacon gets its new distance appended at its own index,
									// building up one sample per advertisement.
									for (int i = 0; i < Bubbles.instance.beaconHandler.currentBeacons.size(); i++) {
										BubbleBeacon beacon = Bubbles.instance.beaconHandler.currentBeacons.get(i);
										if (beacon.major.equalsIgnoreCase(major) && beacon.minor.equalsIgnoreCase(minor)) {
											Bubbles.instance.beaconHandler.currBeaconsDistance.get(i).add(distance);
										}
									}
								}
							}

						}
					}
				}
				
			}
		}
	}

	/**
	 * Enable Bluetooth if not already done. A dialog is shown asking user whether to accept the
	 * request to activate BLE or not.
	 */
	protected void enableBluetooth() throws BubblesException {
		ML.e("SDK","Ask user to enable Bluetooth...");
		
		if (mBleAdapter == null || !mBleAdapter.isEnabled()) {

			// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
			// context.
			Bubbles.instance.ctx.startActivity(new Intent(Bubbles.instance.ctx, ActivateBluetoothActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		}
	}

	/**
	 * Choose one address among all the addresses of available Bubbles in the area. If that address
	 * is not in the list of addresses or is already chosen, returns false.
	 * 
	 * @param _address MAC address of the Bubble that we wish to make interact with
	 * @param enableRabbitMQ whether to check for a firmware update through RabbitMQ
	 * @return false if the Bubble is not available around, else true.
	 */
	protected boolean setAddress(String _address, boolean enableRabbitMQ){
		ML.e("SDK","Choose this Bubble's address [" + _address + "] if she's around. Else throw. | Is RabbitMQ enabled ? " + enableRabbitMQ);

		
		boolean res = false;		
		// Returns false if the Bubble was not seen or is already chosen. A null address returns
		// false because addresses never holds null.
		if(addresses.contains(_address) && !_address.equals(chosenAddress)){
			this.address = chosenAddress = _address;
			if(enableRabbitMQ)RabbitMQ.checkFirmwareUpdate();
			res = true;
		}
		
		return res;
	}


	/**
	 * Force a scan to begin now.
	 */
	protected void forceScan(){
		// Runs one scan cycle outside the ScanTask loop and leaves scanTaskIsOn untouched.
		new ForceScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Initializes Bluetooth again and starts the scan.
	 */
	protected void enableScanOnResume(){	
		new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}
	
	/*
	 * Selects the correct SCAN_GAP depending on the current state
	 */
	private int getScanGap() {
		int scanGap = SCAN_DEBUG_GAP;
		// In the foreground the gap is 10 s whether at home or not. In the background it is 2
		// minutes at home and 30 s outside.
		if (Bubbles.isAppOnForeground()) {
			if (isAtHome()) {
				scanGap = SCAN_FOREGROUND_HOME_GAP;
				ML.e("SDK","SCAN_FOREGROUND_HOME_GAP");
			} else {
				scanGap = SCAN_FOREGROUND_OUTSIDE_GAP;
				ML.e("SDK","SCAN_FOREGROUND_OUTSIDE_GAP");
			}
		} else {
			if (isAtHome()) {
				scanGap = SCAN_BACKGROUND_HOME_GAP;
				ML.e("SDK","SCAN_BACKGROUND_HOME_GAP");
			} else {
				scanGap = SCAN_BACKGROUND_OUTSIDE_GAP;
				ML.e("SDK","SCAN_BACKGROUND_OUTSIDE_GAP");
			}
		}
		
		return scanGap;
	}
	/*
	 * Selects the correct SCAN_DURATION depending on the current state
	 */
	private int getScanDuration() {
		int scanDuration;
		// A scan listens for 500 ms at home and 5 s outside, whether in the foreground or
		// background.
		if (Bubbles.isAppOnForeground()) {
			if (isAtHome()) {
				scanDuration = SCAN_FOREGROUND_HOME_DURATION;
				ML.e("SDK","SCAN_FOREGROUND_HOME_DURATION");
			} else {
				scanDuration = SCAN_FOREGROUND_OUTSIDE_DURATION;
				ML.e("SDK","SCAN_FOREGROUND_OUTSIDE_DURATION");
			}
		} else {
			if (isAtHome()) {
				scanDuration = SCAN_BACKGROUND_HOME_DURATION;
				ML.e("SDK","SCAN_BACKGROUND_HOME_DURATION");
			} else {
				scanDuration = SCAN_BACKGROUND_OUTSIDE_DURATION;
				ML.e("SDK","SCAN_BACKGROUND_OUTSIDE_DURATION");
			}
		}
		return scanDuration;
	}
	/*
	 * Returns true if you are around your Bubble's
	 */
	private boolean isAtHome() {
		// If the preference is missing, null is passed to isOwnerOfCurrentAroundBubbles.
		SharedPreferences prefs = Bubbles.instance.ctx.getSharedPreferences(Bubbles.BUBBLES_SDK_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final String prefOwnerMacAddresses = prefs.getString(Bubbles.BUBBLES_OWNER_MAC_ADDRESSES, null);
		boolean isAtHome = BleDatas.isOwnerOfCurrentAroundBubbles(prefOwnerMacAddresses);
		return isAtHome;
	}
	
	/**
     * Calculate a rough distance in meters from a device using information about tx power at 1m and RSSI.
     */
    private double calculateDistance(int txPower, double rssi) {
    	// An RSSI of 0 cannot be turned into a distance and yields -1.
    	if (rssi == 0) {
    		return -1.0; // if we cannot determine distance, return -1.
    	}
    	
    	double ratio = rssi / txPower;
    	
    	double metersPerWatt = 0.42093;
    	double k7  = 6.9476;
    	double k8  = 0.54992;
    	
    	// For example, rssi -50 and tx -58 give a ratio of about 0.862, so about 0.23 m. Rssi -70
    	// gives a ratio of about 1.207, so 0.42093 * 3.70 + 0.55, about 2.1 m.
    	return ratio < 1.0 ? Math.pow(ratio, 10) : (metersPerWatt) * Math.pow(ratio, k7) + k8 ;
    }
    
	/**
	 * For example, prev {A,B} and curr {B,C} report C found and A disappeared, and leave prev as
	 * {B,C}.
	 */
	private void checkPreviousAndCurrentAddresses() {

		//Bubble just appeared
		//Check all added addresses
		addresses.clear();
		// Refreshed before the callbacks so listeners already see the new list.
		addresses.addAll(currAdds);
		
		for(String add : currAdds){		
			if(!prevAdds.contains(add)) {

				Bubbles.instance.bi.onBubbleFound(add);
			}
		}
		//Bubble just disappeared
		for(String add : prevAdds){
			if(!currAdds.contains(add)){
				Bubbles.instance.bi.onBubbleDisappeared(add);
			}
		}
		// prevAdds becomes this scan's set, and currAdds starts empty for the next scan.
		prevAdds.clear();
		prevAdds.addAll(currAdds);
		currAdds.clear();
	}
	
	
	private class InitTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			ML.e("SDK","Initialize Bluetooth...");

			//check if BLE capability exist
			ML.e("SDK","Check if BLE exist on device.");
			// Without the BLE feature, startScan is not called, and a scan() waiting for
			// re-initialization is woken to find no usable adapter.
			if (Bubbles.instance.ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){	          
				initBle();
				//Next step : run scan if asked
				if(params.length>0 && params[0]) {
					// true continues into the scan loop. false only wakes the scan() call waiting
					// for re-initialization.
					startScan();
				}else{
					myNotify();
				}
			} else if (params.length == 0 || !params[0]) {
				myNotify();
			}
			
			return null;
		}
	}
	
	private class ScanTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ML.e("SDK","Start Scan task.......");
			scanTaskIsOn = true;
		}

		@Override
		protected Void doInBackground(String... params) {
			// Ends only when scan() clears scanTaskIsOn because the adapter cannot be enabled.
			while (scanTaskIsOn) {
				scan();
				
				try {
					 // Schedules next scan if scanTask has not been stopped
					if (scanTaskIsOn) {
						Thread.sleep(getScanGap());
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ML.e("SDK","Stop Scan task.");
			return null;
		}
	}

  	private class ForceScanTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			ML.e("SDK","Start Force Scan task.......");
			scan();
			ML.e("SDK","Stop Force Scan task.");
			return null;
		}
	}

  	private class StatsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {

			// nbSuccess starts at the number of Bubbles and is decremented on each failure. For
			// example, with 3 Bubbles, one failed start and one failed report, the result is
			// nbSuccess 1 and nbFail 1.
			nbSuccess = statsAddresses.size();
			nbFail = 0;
			
			while(!statsAddresses.isEmpty()){
				
				//If sending data, wait for the end.
				while(BleHandler.isSending){
					try {
						Thread.sleep(ONE_SECOND);
					} catch (InterruptedException e) { e.printStackTrace(); }
				}	
					            
				address = statsAddresses.get(0);
				
	            // A failed start counts only against nbSuccess. A successful start blocks until
	            // myStatsNotify reports the outcome, which may come before the wait.
	            synchronized (syncStatsObject) { statsNotified = false; }
	            boolean success = RabbitMQ.statsScenario(null);
	            if(success){
	            	myStatsWait();
	            }else{
	            	nbSuccess--;
	            }
	            statsAddresses.remove(0);
	            // Gives back the Bubble picked through setAddress, for the sends that follow; when
	            // none was picked, the last Bubble read stays chosen.
	            if(chosenAddress != null) address = chosenAddress;
			}
			
			ML.e("SDK","End of Stats Scenario");
			Bubbles.instance.bi.onStatsScenario(false, nbSuccess, nbFail);
			// Runs only after every Bubble has been processed, waking the scan() thread; here, so
			// that its second of sleep is not the main thread's.
			endScan();
			
			return null;
		}
	}

  	
  	
  	
  	
  	//////////////Statistics Scenario//////////////
  	private void startStatsScenario(){
  		ML.e("SDK","Start of Stats Scenario");
  		Bubbles.instance.bi.onStatsScenario(true, 0 , 0);

		// A snapshot, so later changes to addresses do not affect the running scenario.
		statsAddresses.clear();

  		for(String add : addresses){
  			statsAddresses.add(add);
  		}
  		new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  	}  	
  	///////////////////////////////////////////////
  	
  	
	/**
	 * Ends the scan.
	 */
	private void endScan(){
		//Notify scan end
		if (Bubbles.instance != null && Bubbles.instance.bi != null) {
			Bubbles.instance.bi.onScanFinished();
		}
		//Wake up the waiting scan and the beacon handler
		myNotify();
		Bubbles.instance.beaconHandler.myNotify();

		// isScanning stays true during this extra second.
		try {
			Thread.sleep(ONE_SECOND);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		isScanning = false;
	}
		
	
	/////////SYNCHRONIZATION METHOD/////////
	//Scan Wait
	private static void myWait() {
		// A notify is stored in notified, so one that comes before the wait is not lost.
		synchronized (syncObject) {
			try {
				while (!notified) syncObject.wait();
			} catch (InterruptedException e) { e.printStackTrace(); }
			notified = false;
		}
	}
	//Scan Notify
	private static void myNotify() {
		synchronized (syncObject) {
			notified = true;
			syncObject.notify();
		}
	}
	////////////////////////////////////////
	
	
	/////////STATS SYNCHRONIZATION METHOD//////
	//Wait
	private static void myStatsWait() {
		synchronized (syncStatsObject) {
			try {
				ML.e("SDK","WAIT STATS");
				while (!statsNotified) syncStatsObject.wait();
			} catch (InterruptedException e) { e.printStackTrace(); }
			statsNotified = false;
		}
	}
	//Notify
	protected static void myStatsNotify(boolean success) {
		// A failure moves one count from nbSuccess to nbFail before the stats waiter is woken.
		if(!success){
			nbSuccess--;
			nbFail++;
		}
		synchronized (syncStatsObject) {
			statsNotified = true;
			syncStatsObject.notify();
			ML.e("SDK","NOTIFY STATS");
		}
	}
	///////////////////////////////////////////

}
