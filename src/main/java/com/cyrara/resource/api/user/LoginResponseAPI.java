/*
 * Gson shape of the /login reply: success flag, error text, session token, user id and profile
 * fields.
 */
package com.cyrara.resource.api.user;

import com.google.gson.annotations.SerializedName;

public class LoginResponseAPI {
    public Boolean success;
    @SerializedName("error_message")
    public String errorMessage;
    public String token;
    @SerializedName("user_id")
    public String userID;
    public String email;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    /**
     * Reuses the Facebook AgeRange type, not AgeRangeAPI; both hold min and max strings.
     */
    @SerializedName("age_range")
    public FacebookGrapResponseAPI.AgeRange ageRange;
    public String gender;
    @SerializedName("zip_code")
    public String zipCode;
    /**
     * A primitive int, so an absent key reads as 0.
     */
    public int optin;
    public String phone;
}
