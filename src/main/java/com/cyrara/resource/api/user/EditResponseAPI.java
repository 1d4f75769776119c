/*
 * Gson shape of the /edit reply: success flag, error text and the profile fields sent back.
 */
package com.cyrara.resource.api.user;

import com.google.gson.annotations.SerializedName;

public class EditResponseAPI {
        public Boolean success;
        @SerializedName("error_message")
        public String errorMessage;
        @SerializedName("first_name")
        public String firstName;
        @SerializedName("last_name")
        public String lastName;
        /**
         * optin is a primitive int, so a missing key reads as 0, while the Boolean success stays
         * null.
         */
        public int optin;
        public String gender;
        public String phone;
        public String email;
        @SerializedName("age_range")
        public AgeRangeAPI ageRange;
}
