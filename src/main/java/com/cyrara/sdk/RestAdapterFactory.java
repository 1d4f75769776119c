package com.cyrara.sdk;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Builds the beacon API adapter; every request carries the app key.
 */
public class RestAdapterFactory {

    protected static RestAdapter restAdapter(final String apiKey) {
        // A missing key throws here, and initBubbles reports it as such.
        if (apiKey == null)
            throw new NullPointerException("apiKey");

        return new RestAdapter.Builder()
                .setEndpoint(Configuration.getURL())
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("X-Api-Key", apiKey);
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }
}
