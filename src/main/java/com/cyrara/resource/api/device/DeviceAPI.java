/*
 * Retrofit 2 declaration of one form-encoded PUT to "device" that sends a user's device record and
 * decodes the reply into DeviceResponseAPI.
 */
package com.cyrara.resource.api.device;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.PUT;

public interface DeviceAPI {

    /**
     * Bracketed names such as device[android][os_build_model] build nested keys inside a flat form
     * body, giving a device object with an android sub-object. Every argument is a String, even
     * os_build_version_int. A null argument leaves its field out of the body, so Android-only
     * fields can be dropped per call.
     */
    @FormUrlEncoded
    @PUT("device")
    public Call<DeviceResponseAPI> device2(@Field("user_id") String user_id,
                                           @Field("device[id]") String deviceid,
                                           @Field("device[language]") String language,
                                           @Field("device[country]") String country,
                                           @Field("device[type]") String type,
                                           @Field("device[android][registration_id]") String registration_id,
                                           @Field("device[android][os_build_version_incremental]") String os_build_version_incremental,
                                           @Field("device[android][os_build_version_int]") String os_build_version_int,
                                           @Field("device[android][os_build_device]") String os_build_device,
                                           @Field("device[android][os_build_model]") String os_build_model,
                                           @Field("device[android][os_build_product]") String os_build_product
    );
}
