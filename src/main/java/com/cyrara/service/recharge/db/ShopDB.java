/*
 * Sugar ORM record for a shop, flattened from the API model. Coordinates, Tripadvisor and Facebook
 * data become plain string columns, and the shop type becomes a link to a ShopTypeDB row. The two
 * Bitmap fields are marked @Ignore, so they live only in memory and are not stored with the row.
 */
package com.cyrara.service.recharge.db;

import android.graphics.Bitmap;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class ShopDB extends SugarRecord {
    public String identifier = null;
    public String name = null;
    public String photoURL = null;
    public String photoVersion = null;
    public String lat = null;
    public String lng = null;
    public String address = null;
    public String description = null;
    public String openingHours = null;
    public ShopTypeDB shopType = null;
    public String taUrl = null;
    public String taRatingUrl = null;
    public String taRecommendation = null;
    public String fbId = null;
    public String fbLikes = null;
    @Ignore
    public Bitmap image = null;
    @Ignore
    public Bitmap imageCropped = null;

    public ShopDB () {
    }

    /**
     * shopType is a ShopTypeDB identifier, not a name. It sits between photoVersion and lat in the
     * argument order, unlike the field order.
     */
    public ShopDB (String identifier, String name, String photoURL, String photoVersion, String shopType,
                   String lat, String lng, String address, String description, String openingHours,
                   String taUrl, String taRatingUrl, String taRecommendation, String fbId,
                   String fbLikes) {
        this.identifier = identifier;
        this.name = name;
        this.photoURL = photoURL;
        this.photoVersion = photoVersion;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.description = description;
        this.openingHours = openingHours;
        this.taUrl = taUrl;
        this.taRatingUrl = taRatingUrl;
        this.taRecommendation = taRecommendation;
        this.fbId = fbId;
        this.fbLikes = fbLikes;
        // Resolve the shop type from its identifier
        List<ShopTypeDB> listShopDB = ShopTypeDB.find(ShopTypeDB.class, "identifier = ?", shopType);
        // When several rows share the identifier, only the first returned is used. With no match,
        // shopType stays null, so shop types must be saved before the shops that refer to them.
        if (listShopDB != null && !listShopDB.isEmpty()) {
            this.shopType = listShopDB.get(0);
        }

    }
}
