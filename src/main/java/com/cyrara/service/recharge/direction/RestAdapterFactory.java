/*
 * Builds the RestAdapter used for Google directions calls once and keeps it in a public static
 * field for reuse. The base URL comes from the cyrara.maps.url system property and falls back to
 * the Google Maps API root. Dates are parsed as yyyy-MM-dd HH:mm:ss, and request logging is off.
 */
package com.cyrara.service.recharge.direction;

import com.google.gson.GsonBuilder;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RestAdapterFactory {

    public static RestAdapter googleRestAdapter;

    private static class GoogleEndpoint implements Endpoint {
        @Override public String getUrl() { return System.getProperty("cyrara.maps.url", "https://maps.googleapis.com/maps/api"); }
        @Override public String getName() { return "Google API"; }
    }

    public static RestAdapter googleRestAdapter() {

        // Whatever the public field holds is returned as is, so assigning it directly replaces the
        // adapter later callers get.
        if (googleRestAdapter != null) {
            return googleRestAdapter;
        }
        else {
            googleRestAdapter = new RestAdapter.Builder()
                    .setEndpoint(new GoogleEndpoint())
                    .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .build();
            return googleRestAdapter;
        }

    }

}
