/*
 * Gson-mapped server reply holding a success flag and an optional error message.
 */
package com.cyrara.sdk;

import com.google.gson.annotations.SerializedName;

public class ConfirmResponse {
    protected Boolean success;
    @SerializedName("error_message")
    protected String errorMessage = null;
}
