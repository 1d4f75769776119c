/*
 * Pair of pictogram image URLs, black and white, nested under a permission's picto key.
 */
package com.cyrara.resource.api.service;

import com.google.gson.annotations.SerializedName;

public class PermPictoAPI {
    @SerializedName("picto_black")
    public String pictoBlackURL;
    @SerializedName("picto_white")
    public String pictoWhiteURL;
}
