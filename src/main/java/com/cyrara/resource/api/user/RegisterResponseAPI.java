/*
 * Gson shape of the /register reply: success, error text, session token, user id and the new
 * profile fields.
 */
package com.cyrara.resource.api.user;

import com.google.gson.annotations.SerializedName;

public class RegisterResponseAPI {
    public Boolean success;
    @SerializedName("error_message")
    public String errorMessage;
    public String token;
    @SerializedName("user_id")
    public String userID;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String email;
    /**
     * A primitive int, so an absent key reads as 0, while the Boolean success stays null.
     */
    public int optin;
    @SerializedName("age_range")
    public AgeRangeAPI ageRange;
    public String gender;
    public String phone;
}
