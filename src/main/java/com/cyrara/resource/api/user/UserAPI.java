/*
 * Retrofit 2 declarations of the account calls: login, register, forgotten password and profile
 * edit. Each one is a form-encoded POST whose reply maps to its own response class. The caller
 * must execute or enqueue the Call that comes back. The leading slashes resolve each path from the
 * host root.
 */
package com.cyrara.resource.api.user;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UserAPI {

    /**
     * Sends email, password, a Facebook token under the field name token, and device_id. A null
     * argument leaves its field out of the form, so a caller can send only the credentials that
     * apply.
     */
    @FormUrlEncoded
    @POST("/login")
    public Call<LoginResponseAPI> login(@Field("email") String email,
                                        @Field("password") String password,
                                        @Field("token") String facebookToken,
                                        @Field("device_id") String device_id
                                        );

    /**
     * optin takes the int newsletters and is always sent. The age bounds are Integer, so null
     * removes age_range[min] and age_range[max] from the body. The bracketed names build a nested
     * age_range object, and facebook_id and device_id link the new account to those ids.
     */
    @FormUrlEncoded
    @POST("/register")
    public Call<RegisterResponseAPI> signup(@Field("type") String type,
                                      @Field("email") String email,
                                      @Field("first_name") String first_name,
                                      @Field("last_name") String last_name,
                                      @Field("language") String language,
                                      @Field("country") String country,
                                      @Field("gender") String gender,
                                      @Field("optin") int newsletters,
                                      @Field("age_range[min]") Integer age_range_min,
                                      @Field("age_range[max]") Integer age_range_max,
                                      @Field("zip_code") String postal_code,
                                      @Field("password") String password,
                                      @Field("phone") String phone,
                                      @Field("facebook_id") String facebook_id,
                                      @Field("device_id") String device_id
    );

    /**
     * Only the email is sent; FrgtPwdResponseAPI carries back a success or an error message.
     */
    @FormUrlEncoded
    @POST("/forgotten_password")
    public Call<FrgtPwdResponseAPI> forgetPassword(@Field("email") String email
                                        );

    /**
     * Sends the register profile fields without type, language, country, facebook_id and
     * device_id, along with a password. As in signup, the null Integer bounds drop out and optin
     * is always present.
     */
    @FormUrlEncoded
    @POST("/edit")
    public Call<EditResponseAPI> edit(@Field("email") String email,
                                      @Field("password") String password,
                                      @Field("first_name") String first_name,
                                      @Field("last_name") String last_name,
                                      @Field("gender") String gender,
                                      @Field("optin") int newsletters,
                                      @Field("phone") String phone,
                                      @Field("age_range[min]") Integer agerangemin,
                                      @Field("age_range[max]") Integer agerangemax,
                                      @Field("zip_code") String postalcode
    );
}
