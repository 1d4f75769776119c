package com.cyrara.sdk;

public class Configuration {
    /**
     * Base URL of the beacon REST API: the setting cyrara.beacon.url, else BuildConfig's.
     */
    protected static String getURL() {
        return System.getProperty("cyrara.beacon.url", BuildConfig.API_BEACON_URL);
    }
}
