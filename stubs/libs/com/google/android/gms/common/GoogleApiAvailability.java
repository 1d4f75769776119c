/* Stand-in for Google Play services (see README): the client libraries only talk to the Play services app, which is not here. */
package com.google.android.gms.common;

import android.content.Context;

/** The stand-ins serve every API from the phone itself, so they are always available. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
