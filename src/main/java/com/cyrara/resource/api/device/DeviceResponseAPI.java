/*
 * Gson shape of the device reply: an id, a success flag and an error_message text.
 */
package com.cyrara.resource.api.device;

import com.google.gson.annotations.SerializedName;

public class DeviceResponseAPI {
    public String id;
    /**
     * A primitive boolean, so a reply without the key reads as false.
     */
    public boolean success;
    @SerializedName("error_message")
    public String errorMessage;
}
