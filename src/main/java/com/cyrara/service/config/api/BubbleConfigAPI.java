/*
 * Retrofit interface for the configuration service's HTTP calls: reference data and place lookups
 * for a charge, charge creation, and registering a bubble's owner slot, usage type and warranty.
 * Each method returns a Call that must be executed or enqueued before any request is sent.
 */
package com.cyrara.service.config.api;

import com.cyrara.resource.api.BaseResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface BubbleConfigAPI {
	
	/**
	 * Paths begin with a slash, so Retrofit resolves them from the root of the base URL's host and
	 * ignores any path in the base URL.
	 */
	@GET("/service/charge/info")
	Call<ChargeInfoResponseAPI> chargeInfo();

	@GET("/service/charge/tripadvisor")
	Call<ChargeTripadvisorResponseAPI> chargeTripadvisor(@Query("lat") String lat, @Query("lng") String lng);

	@GET("/service/charge/facebook")
	Call<ChargeFacebookResponseAPI> chargeFacebook(@Query("name") String name, @Query("lat") String lat, @Query("lng") String lng);

	/**
	 * Sent as multipart: each partMap entry becomes a named part and avatarFile a separate file
	 * part.
	 */
	@Multipart
	@POST("/service/charge/create")
	Call<BubbleOwnerResponseAPI> chargeCreate(@PartMap Map<String, RequestBody> partMap, @Part MultipartBody.Part avatarFile);
	
	@FormUrlEncoded
	@PUT("/service/bubble/owner")
	Call<BubbleOwnerResponseAPI> bubbleAddOwner(@Field("device_id") String deviceId, @Field("mac_address") String macAddress, @Field("slot") int slot);

	@FormUrlEncoded
	@POST("/service/bubble_two/type")
	Call<BubbleTwoTypeResponseAPI> bubbleTwoType(@Field("device_id") String deviceId, @Field("mac_address") String macAddress, @Field("usage_type") String usageType, @Field("usage_service") String usageService);

	@FormUrlEncoded 
	@PUT("/service/bubble_two/warranty")
	Call<BaseResponse> bubbleTwoWarranty(@Field("mac_address") String macAddress);

}
