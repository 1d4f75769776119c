/* Stand-in for the Facebook SDK (see README): a plain sign-in service. Login signs in the person described in stubs/data/facebook_me.json; the Graph "me" request returns that profile. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
