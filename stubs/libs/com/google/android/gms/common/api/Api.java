/* Stand-in for Google Play services (see README): the client libraries only talk to the Play services app, which is not here. */
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public final class Api {
    public Api(String name) {
    }
}
