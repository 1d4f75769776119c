/*
 * Sugar ORM table of permissions holding an identifier, the two pictogram URLs, and background
 * color and type. The decoded black pictogram bitmap lives only in memory, because @Ignore keeps
 * it out of the table.
 */
package com.cyrara.resource.db;

import android.graphics.Bitmap;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class PermissionDB extends SugarRecord {
    /**
     * Server id, separate from the row id that SugarRecord assigns.
     */
    public String identifier = null;
    public String pictoWhiteURL;
    public String pictoBlackURL;
    @Ignore
    public Bitmap pictoBlack = null;
    public String backgroundColor;
    public String backgroundType;

    /**
     * No-argument constructor lets Sugar ORM build instances when reading rows.
     */
    public PermissionDB(){}

    public PermissionDB(String identifier, String pictoWhiteURL, String pictoBlackURL, String backgroundColor, String backgroundType) {
        this.identifier = identifier;
        this.pictoWhiteURL = pictoWhiteURL;
        this.pictoBlackURL = pictoBlackURL;
        this.backgroundColor = backgroundColor;
        this.backgroundType = backgroundType;
    }
}
