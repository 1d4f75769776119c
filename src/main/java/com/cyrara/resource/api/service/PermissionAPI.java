/*
 * Gson shape of one permission in the catalogue: id, nested black and white pictograms, and
 * background color and type.
 */
package com.cyrara.resource.api.service;

import com.google.gson.annotations.SerializedName;

public class PermissionAPI {
    public String id;
    public PermPictoAPI picto;
    @SerializedName("background_color")
    public String backgroundColor;
    @SerializedName("background_type")
    public String backgroundType;
}
