/*
 * Gson shape of a Facebook Graph user profile, with a nested location and age range.
 */
package com.cyrara.resource.api.user;

import com.google.gson.annotations.SerializedName;

public class FacebookGrapResponseAPI {
    public String id;
    public String name;
    @SerializedName("first_name")
    public String firstName;
    @SerializedName("last_name")
    public String lastName;
    public String gender;
    public String email;
    /**
     * Kept as raw text; no date parsing happens here.
     */
    public String birthday;
    public Location location;
    @SerializedName("age_range")
    public AgeRange ageRange;

    public class Location {
        public String id;
        public String name;
    }

    /**
     * Also used as the age_range type in LoginResponseAPI.
     */
    public class AgeRange {
        /**
         * Defaults of "0" for each bound.
         */
        public String min = "0";
        public String max = "0";
    }
}
