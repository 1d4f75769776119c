/*
 * Top-level response body: the JSON "type" array fills types and the "data" array fills shops.
 */
package com.cyrara.service.recharge.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopResponseAPI {

    @SerializedName("type")
    public List<ShopTypeAPI> types;
    @SerializedName("data")
    public List<ShopAPI> shops;

}
