/* Stand-in for the Facebook SDK (see README): a plain sign-in service. Login signs in the person described in stubs/data/facebook_me.json; the Graph "me" request returns that profile. */
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain "J'aime" label for the object it is given. */
public class LikeView extends TextView {
    public enum ObjectType { PAGE }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("J'aime");
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        setTag(objectId);
    }
}
