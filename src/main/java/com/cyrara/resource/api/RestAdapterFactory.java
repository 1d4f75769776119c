/*
 * Builds a Retrofit 1 RestAdapter aimed at one fixed HTTPS host, with Gson decoding dates written
 * as "yyyy-MM-dd HH:mm:ss". A request interceptor runs before each call. It adds API version, key,
 * language and screen-scale headers read from Const, plus the stored cookie when there is one.
 */
package com.cyrara.resource.api;

import com.google.gson.GsonBuilder;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.utils.Const;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RestAdapterFactory {

    /**
     * A new adapter is built on every call and nothing is cached. Because the interceptor reads
     * Const and the cookie when each request is made, later changes to those values still reach
     * the headers.
     */
    public static RestAdapter restAdapter() {

        return new RestAdapter.Builder()
                .setEndpoint(new ApiEndpoint())
                .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("X-Api-Version", "3");
                        request.addHeader("X-Api-Key", Const.apiKey);
                        // Prefixing "" turns each value into text whatever its type.
                        request.addHeader("X-Application-Language", "" + Const.appLanguage);
                        request.addHeader("X-Device-Scale", "" + Const.screenScale);

                        // Add cookie
                        String cookies = UserPreference.getCookie();
                        // With no stored cookie, the request simply goes out without a Cookie
                        // header.
                        if (cookies != null) {
                            request.addHeader("Cookie", cookies);
                        }
                    }
                })
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

    }

    /**
     * Endpoint whose URL never changes, so every adapter targets the same host.
     */
    private static class ApiEndpoint implements Endpoint {

        @Override
        public String getUrl() {
            return "https://api.service-host.example/";
        }

        @Override
        public String getName() {
            return "Bubbles API";
        }
    }
}
