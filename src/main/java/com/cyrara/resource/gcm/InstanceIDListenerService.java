/*
 * Reacts to instance ID token refreshes by logging, running the base handler, and then starting
 * GCMRegistrationIntentService with a plain intent.
 */
package com.cyrara.resource.gcm;

import android.content.Intent;

import com.cyrara.resource.utils.ML;

public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

	@Override public void onTokenRefresh() {
		ML.e("wxkjfgqsk", "InstanceIDListenerService");
		super.onTokenRefresh();
		Intent intent = new Intent(this, GCMRegistrationIntentService.class);
		startService(intent);
	}
	
}
