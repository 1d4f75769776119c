/*
 * Gson shape of the forgotten-password reply: a success flag with an error or a success message.
 */
package com.cyrara.resource.api.user;

import com.google.gson.annotations.SerializedName;

public class FrgtPwdResponseAPI {
    public Boolean success;
    @SerializedName("error_message")
    public String errorMessage;
    @SerializedName("success_message")
    public String successMessage;
}
