/*
 * Declares an activity with fields for a Facebook callback manager, a progress bar, email and
 * sponsor inputs, a conditions label and a button; onCreate sets no layout and assigns none of
 * them.
 */
package com.cyrara.app.user;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.cyrara.resource.BaseActivity;

public class Signin extends BaseActivity {

    private CallbackManager callbackManager;

    private ProgressBar mProgressBar;
    private EditText email, sponsor;
    private TextView conditions;
    private Button fb_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null, so this screen supplies no drawer layout.
     */
    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }
}
