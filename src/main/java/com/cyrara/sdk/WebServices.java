/*
 * Declares two form-encoded POST calls for a Retrofit REST adapter. Each method returns void and
 * hands its parsed response to the given Callback asynchronously.
 */
package com.cyrara.sdk;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface WebServices {

	/**
	 * Posts one event with device, user, timezone and location details, all sent as strings.
	 */
	@FormUrlEncoded
	@POST("/scenario")
	void scenario(
 @Field("uuid") String uuid,
 @Field("major") String major,
 @Field("minor") String minor,
 @Field("event") String event,
 @Field("locale") String locale,
 @Field("device_type") String platform,
 @Field("battery_level") String battery,
 @Field("user_id") String user_id,
 @Field("device_registration_id") String gcmID,
 @Field("timezone") String timezone,
 @Field("latitude") String lat,
 @Field("longitude") String lng,
 Callback<ScenarioResponse> cb
			);

	/**
	 * Posts a scenario history id together with the device timezone.
	 */
	@FormUrlEncoded
	@POST("/confirm")
	void confirm(
 @Field("scenario_history_id") String scenario_history_id,
@Field("timezone") String timezone,
			Callback<ConfirmResponse> cb
			);
}
