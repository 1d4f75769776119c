/* Stand-in for Google Play services GCM (see README): the push token is made and kept on the phone. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
