/*
 * Shared constants: a coordinate pair in Paris and a key prefix for stats entries.
 */
package com.cyrara.sdk;

public class ConstSDK {
    public final static double PARIS_LATITUDE = 48.856578;
    public final static double PARIS_LONGITUDE = 2.351828;
    public final static String STATS_SHARED_PREFERENCES_KEY = "B2_STATS_";
}
