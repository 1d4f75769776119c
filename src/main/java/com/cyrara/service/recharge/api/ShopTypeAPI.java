/*
 * Gson model of a shop type: its id, its name, and the picto_open and picto_close image URLs
 * mapped to camel-case fields.
 */
package com.cyrara.service.recharge.api;

import com.google.gson.annotations.SerializedName;

public class ShopTypeAPI {
    public String id = null;
    public String name = null;
    @SerializedName("picto_open")
    public String pictoOpenURL = null;
    @SerializedName("picto_close")
    public String pictoCloseURL = null;
}
