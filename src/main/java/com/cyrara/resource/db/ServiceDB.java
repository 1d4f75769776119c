/*
 * Sugar ORM table of catalogue services. The full constructor copies each field and normalises
 * pictoColor, so a row made through it holds a color that Color.parseColor accepts, or grey.
 * Bitmaps and the activity class are kept only in memory. getPerms reads the join rows that point
 * back at this service through its row id.
 */
package com.cyrara.resource.db;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.cyrara.resource.utils.ML;

import java.util.List;

public class ServiceDB extends SugarRecord {
    public String identifier = null;
    public String code = null;
    public String name = null;
    public String description = null;

    public String pictoURL = null;
    @Ignore
    public Bitmap pictoBG = null;
    public String pictoSplashURL = null;
    public String pictoThumbURL = null;

    public String pictoColor = null;

    /**
     * Filled from the constructor's imageURL and imageColor, which carry the service's background
     * image and its color.
     */
    public String imageURL = null;
    @Ignore
    public Bitmap imageBG = null;
    public String imageColor = null;

    public String version = null;
    public String type = null;
    public String hybridURL = null;
    /**
     * Text, not a boolean, with "false" as its default.
     */
    public String activated = "false";

    /**
     * Held in memory only, so a reloaded row has it null.
     */
    @Ignore
    public Class activityClass = null;

    public ServiceDB(){}

    /**
     * id goes into identifier, not into the SugarRecord row id.
     */
    public ServiceDB(String id, String code, String name, String description, String pictoURL, String pictoSplashURL, String pictoThumbURL, String pictoColor, String imageURL, String imageColor, String version, String type, String hybridURL, String activated) {
        this.identifier = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.pictoURL = pictoURL;
        this.pictoSplashURL = pictoSplashURL;
        this.pictoThumbURL = pictoThumbURL;
        this.pictoColor = pictoColor;
        // expand short "#RGB" colors to "#RRGGBB", whichever screen loaded the catalogue
        if(ML.isValidStr(pictoColor) && (pictoColor.length() == 4))
            this.pictoColor = "#" + pictoColor.charAt(1) + pictoColor.charAt(1) + pictoColor.charAt(2) + pictoColor.charAt(2) + pictoColor.charAt(3) + pictoColor.charAt(3);
        // a missing or malformed color becomes grey: the screens that parse it would stop on it
        try {
            // Example: "#F0A" is first expanded to "#FF00AA" and parses. A null or unknown color
            // string makes parseColor throw a RuntimeException, and the catch then sets grey.
            Color.parseColor(this.pictoColor);
        } catch (RuntimeException e) {
            this.pictoColor = "#808080";
        }
        this.imageURL = imageURL;
        this.imageColor = imageColor;
        this.version = version;
        this.type = type;
        this.hybridURL = hybridURL;
        this.activated = activated;
    }

    /**
     * The query binds this row's id as text, so the row must be saved first for its join rows to
     * be found.
     */
    public List<PermissionWithDescriptionDB> getPerms() {
        return PermissionWithDescriptionDB.find(PermissionWithDescriptionDB.class, "servicedb = ?", ""+this.getId());
    }
}
