/*
 * Gson shape of one service in the catalogue. It holds identity and text, pictogram and background
 * URLs and colors, version, type, an optional hybrid URL, and the permissions the service lists.
 */
package com.cyrara.resource.api.service;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceAPI {
    public String id;
    public String code;
    public String name;
    public String description;
    @SerializedName("picto")
    public String pictoURL;
    @SerializedName("picto_splashscreen")
    public String pictoSplashURL;
    @SerializedName("picto_thumb")
    public String pictoThumbURL;
    /**
     * May come as short "#RGB" or full form; ServiceDB expands and checks it.
     */
    @SerializedName("picto_color")
    public String pictoColor;
    @SerializedName("background_image")
    public String backgroundImage;
    @SerializedName("background_type")
    public String backgroundType;
    public String version;
    public String type;
    @SerializedName("hybrid_url")
    public String hybridURL;
    /**
     * Arrives as text rather than a boolean, and ServiceDB keeps it as text too.
     */
    public String activated;
    /**
     * The JSON key is singular "permission" even though it holds a list.
     */
    @SerializedName("permission")
    public List<PermissionWithDescriptionAPI> permissions;
}
