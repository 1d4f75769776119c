package com.cyrara.sdk;

public class Configuration {
    /**
     * Base URL of the beacon REST API, read from BuildConfig.
     */
    protected static String getURL() {
        return BuildConfig.API_BEACON_URL;
    }
}
