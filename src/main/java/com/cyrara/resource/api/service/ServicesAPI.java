/*
 * Retrofit 2 calls for the service catalogue. One fetches the list for a device type and id.
 * Another subscribes a device to a service with a form-encoded PUT, and a third unsubscribes with
 * a DELETE carrying the same two ids.
 */
package com.cyrara.resource.api.service;

import com.cyrara.resource.api.BaseResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface ServicesAPI {
    /**
     * The leading slash makes the path start at the host root, whatever path the base URL holds.
     */
    @GET("/service")
    public Call<ServiceResponseAPI> service(
        @Query("device_type") String deviceType,
        @Query("device_id") String deviceId
    );

    @FormUrlEncoded
    @PUT("/service/subscribe")
    public Call<BaseResponse> serviceSubscribe(
            @Field("service_id") String serviceid,
            @Field("device_id") String deviceid
    );

    /**
     * With no form body, the ids travel as query parameters.
     */
    @DELETE("/service/subscribe")
    public Call<BaseResponse> serviceUnsubscribe (
            @Query("service_id") String serviceid,
            @Query("device_id") String deviceid
    );
}
