/* Stand-in for the Facebook SDK (see README): a plain sign-in service. Login signs in the person described in stubs/data/facebook_me.json; the Graph "me" request returns that profile. */
package com.facebook;

import android.content.Intent;

/** The stand-in's login answers without a Facebook screen, so no result comes back here. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
