/*
 * Sugar ORM record for a shop type, storing its identifier, name, and open and close picto URLs;
 * ShopDB looks rows up by identifier. The no-argument constructor lets Sugar ORM create instances
 * when loading rows.
 */
package com.cyrara.service.recharge.db;

import com.orm.SugarRecord;

public class ShopTypeDB extends SugarRecord {
    public String identifier = null;
    public String name = null;
    public String pictoOpenURL = null;
    public String pictoCloseURL = null;

    public ShopTypeDB () {
    }

    public ShopTypeDB (String identifier, String name, String pictoOpenURL, String pictoCloseURL) {
        this.identifier = identifier;
        this.name = name;
        this.pictoOpenURL = pictoOpenURL;
        this.pictoCloseURL = pictoCloseURL;
    }
}
