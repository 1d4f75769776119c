/*
 * Receives GCM push messages: each one goes to the base GcmListenerService handler first, then its
 * sender and payload are logged through ML.
 */
package com.cyrara.resource.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.cyrara.resource.utils.ML;

public class BubblesGCMListenerService extends GcmListenerService {

	private Intent notificationIntent;

	@Override public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		ML.e("wxkjfgqsk", "GCM Push received from : "+ from + " with data : " +data.toString());
	}
	
}
