/*
 * Retrofit interface for walking directions between an origin and a destination; the result
 * arrives asynchronously in the callback, not as a return value.
 */
package com.cyrara.service.recharge.direction;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleDirectionRest {

    @GET("/directions/json?key=YOUR_GOOGLE_API_KEY&mode=walking")
    void directions(@Query("origin") String origin, @Query("destination") String destination, Callback<DirectionsResult> response );

}
