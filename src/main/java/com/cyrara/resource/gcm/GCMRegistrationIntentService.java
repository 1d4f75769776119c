/*
 * Runs on the IntentService worker thread. It fetches an instance ID token for the sender ID in
 * resources and stores it in the shared preferences. Const.sharedPreferences must already be set
 * when the intent arrives, and a failure only logs, leaving the stored value unchanged.
 */
package com.cyrara.resource.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.cyrara.resource.R;
import com.cyrara.resource.utils.Const;
import com.cyrara.resource.utils.ML;

/**
 * Gets the push token and stores it under BSP_REGISTRATION_ID_STRING, where the splash screen
 * waits for it.
 */
public class GCMRegistrationIntentService extends IntentService {

	public GCMRegistrationIntentService() {
		super("GCMRegistrationIntentService");
	}

	@Override protected void onHandleIntent(Intent intent) {
		try {
			String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			// apply() updates the in-memory preferences at once and writes them to disk in the
			// background.
			Const.sharedPreferences.edit().putString(Const.BSP_REGISTRATION_ID_STRING, token).apply();
		} catch (Exception e) {
			ML.e("wxkjfgqsk", "GCM registration failed : " + e);
		}
	}
}
