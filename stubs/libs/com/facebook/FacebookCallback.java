/* Stand-in for the Facebook SDK (see README): a plain sign-in service. Login signs in the person described in stubs/data/facebook_me.json; the Graph "me" request returns that profile. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
