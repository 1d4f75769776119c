/* Stand-in for the Facebook SDK (see README): a plain sign-in service. Login signs in the person described in stubs/data/facebook_me.json; the Graph "me" request returns that profile. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The person that the stand-in signs in. */
    private static final File PROFILE = new File("stubs/data/facebook_me.json");

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread with the fields asked for, or a null object without a token. */
    public void executeAsync() {
        JSONObject me = null;
        try {
            if (accessToken != null) {
                me = new JSONObject(new String(Files.readAllBytes(PROFILE.toPath()), StandardCharsets.UTF_8));
                String fields = parameters.getString("fields");
                if (fields != null) {
                    for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
                        if (!("," + fields + ",").contains("," + keys.next() + ","))
                            keys.remove();
                    }
                }
            }
        } catch (Exception e) {
            me = null;
        }
        final JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer, new GraphResponse());
            }
        });
    }
}
