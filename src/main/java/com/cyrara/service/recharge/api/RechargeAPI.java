/*
 * Retrofit call that fetches shops and shop types, sending the timezone offset and device id; the
 * device type is fixed to Android in the path.
 */
package com.cyrara.service.recharge.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RechargeAPI {
    @GET("/service/charge?device_type=Android")
    Call<ShopResponseAPI> recharge (@Query("timezone_offset") String timezoneOffset, @Query("device_id") String deviceId);
}
