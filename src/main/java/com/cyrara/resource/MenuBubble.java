/*
 * Holds one drawer menu entry: its label, image resource id and the activity class a tap opens.
 */
package com.cyrara.resource;

public class MenuBubble {
    public String text = null;
    public Integer imageID = null;
    public Class activity = null;

    public MenuBubble(String text, Integer imageID, Class activity) {
        this.text = text;
        this.imageID = imageID;
        this.activity = activity;
    }
}
