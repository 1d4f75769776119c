/*
 * Holds a scenario reply whose JSON keys map onto these fields through the SerializedName
 * annotations, and turns it into an Intent for one of the host app's activities. hasAction first
 * requires non-empty ids and notification text, then hands off to a check for the one type code
 * present. getIntent uses the same type code to choose the activity class that Bubbles.instance.bi
 * supplies, and packs that type's fields as extras. Nested image and URI parts check their own
 * validity.
 */
package com.cyrara.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A ScenarioResponse follows a JSON format.
 */
public class ScenarioResponse implements Serializable {
	
	/**
	 * Runtime class name, used as the log tag by the intent builders below.
	 */
	private final String TAG = this.getClass().getName();
	
	/**
	 * Type codes are matched exactly and case-sensitively by the switches here. Any other value
	 * gives false from hasAction and null from getIntent.
	 */
	protected static final String TYPE_URI = "URI";
	protected static final String TYPE_IMAGE = "IMG";
	protected static final String TYPE_WEBVIEW = "WVW";
	protected static final String TYPE_SERVICE = "SRV";
	
	/**
	 * Boolean objects rather than primitives, so they stay null when the JSON omits them; toString
	 * then prints "success: null".
	 */
	protected Boolean success;
	@SerializedName("error_message")
	protected String errorMessage = null;
	@SerializedName("scenario_id")
	protected String scenarioId = null;
	@SerializedName("scenario_history_id")
	protected String scenarioHistoryId = null;
	@SerializedName("notification_text")
	protected String notificationText = null;
	/**
	 * Starts as "" because hasAction calls isEmpty on it and getIntent switches on it, and
	 * switching on a null String throws NullPointerException.
	 */
	protected String type = "";
	/**
	 * Pre-built so that isValid on an absent image or uri part reads empty fields instead of a
	 * null reference.
	 */
	protected ScenarioImageResponse image = new ScenarioImageResponse();
	protected ScenarioUriResponse uri = new ScenarioUriResponse();
	protected String url = null;
	protected String code = null;
	protected String extra = null;
	protected Boolean disabled;
	
	/**
	 * Checks if ScenarioResponse has any field
	 */
	protected boolean hasAction() {
		boolean res = false;
		// For example, type "WVW" with a valid url but notificationText "" still returns false,
		// because this guard runs before the per-type check.
		if (!this.type.isEmpty() && this.scenarioId != null && !this.scenarioId.isEmpty() &&
				this.scenarioHistoryId != null && !this.scenarioHistoryId.isEmpty() &&
				this.notificationText != null && !this.notificationText.isEmpty()) {
			// No default branch, so an unrecognised type leaves res false.
			switch(this.type) {
				case TYPE_IMAGE:
					res = this.isValidImageResponse();
					break;
				case TYPE_URI:
					res = this.isValidUriResponse();
					break;
				case TYPE_WEBVIEW:
					res = this.isValidWebViewResponse();
					break;
				case TYPE_SERVICE:
					res = this.isValidServiceResponse();
					break;
			}
		}
		
		return res;
	}
	
	private boolean isValidImageResponse() {
		return this.image.isValid();
	}
	
	private boolean isValidUriResponse() {
		return this.uri.isValid();
	}
	
	private boolean isValidWebViewResponse() {
		return this.url != null && !this.url.isEmpty();
	}
	
	private boolean isValidServiceResponse() {
		return this.code != null && !this.code.isEmpty();
	}
    
    /**
	 * Returns a json representation of the ScenarioResponse.
	 */
	public String toString() {
		String debug = "{";
            // success is always written first, so each optional field that follows can safely be
            // preceded by a comma.
            debug += "success: " + this.success;
        if (this.errorMessage != null) {
			debug += ", ";
			debug += "errorMessage: " + this.errorMessage;
		}
		if (this.scenarioId != null) {
			debug += ", ";
			debug += "scenarioId: " + this.scenarioId;
		}
		if (this.scenarioHistoryId != null) {
			debug += ", ";
			debug += "scenarioHistoryId: " + this.scenarioHistoryId;
		}
		if (this.notificationText != null) {
			debug += ", ";
			debug += "notificationText: " + this.notificationText;
		}
		if (this.type != null) {
			debug += ", ";
			debug += "type: " + this.type;
		}
		if (this.uri != null) {
			debug += ", ";
			debug += "uri: " + this.uri;
		}
		if (this.url != null) {
			debug += ", ";
			debug += "url: " + this.url;
		}
		if (this.image != null) {
			debug += ", ";
			debug += "image: " + this.image.toString();
		}
		debug += "}";
		return debug;
	}

    /**
     * Does not call hasAction itself, so callers should check it first. It also needs
     * Bubbles.instance and its bi to be set.
     */
    protected Intent getIntent() {
        Intent intent = null;
        switch (this.type) {
            case ScenarioResponse.TYPE_URI:
                intent = this.getUriIntent(Bubbles.instance.ctx, Bubbles.instance.bi.getUriActivityClass());
                break;
            case ScenarioResponse.TYPE_IMAGE:
                intent = this.getImageIntent(Bubbles.instance.ctx, Bubbles.instance.bi.getImageActivityClass());
                break;
            case ScenarioResponse.TYPE_WEBVIEW:
                intent = this.getWebViewIntent(Bubbles.instance.ctx, Bubbles.instance.bi.getWebViewActivityClass());
                break;
            case ScenarioResponse.TYPE_SERVICE:
                intent = this.getServiceIntent(Bubbles.instance.ctx, Bubbles.instance.bi.getServiceActivityClass());
                break;
        }
        return intent;
    }

    private Intent getImageIntent(Context ctx, Class<?> imageActivityClass) {
        Log.d(TAG, "getImageIntent");
        Intent intent = new Intent(ctx, imageActivityClass);
        intent.putExtra("url", this.image.url);
        intent.putExtra("action_type", this.image.action.type);
        // Only URI and WVW image actions add extras. An empty action type, which is valid, sends
        // "action_type" alone.
        if (this.image.action.type.equals(TYPE_URI)) {
            intent.putExtra("action_uri_default", this.image.action.uri._default);
            intent.putExtra("action_uri_fallback", this.image.action.uri.fallback);
        } else if (this.image.action.type.equals(TYPE_WEBVIEW)) {
            intent.putExtra("action_url", this.image.action.url);
        }
        return intent;
    }

    private Intent getUriIntent(Context ctx, Class<?> uriActivityClass) {
        Log.d(TAG, "getUriIntent");
        Intent intent = new Intent(ctx, uriActivityClass);
        // Both extras are set even when one is null, because isValid only requires one of the two
        // to be present.
        intent.putExtra("uri_default", this.uri._default);
        intent.putExtra("uri_fallback", this.uri.fallback);
        return intent;
    }

    private Intent getWebViewIntent(Context ctx, Class<?> webViewActivityClass) {
        Log.d(TAG, "getWebViewIntent");
        Log.d(TAG, this.url);
        Intent intent = new Intent(ctx, webViewActivityClass);
        intent.putExtra("url", this.url);
        return intent;
    }

    private Intent getServiceIntent(Context ctx, Class<?> serviceActivityClass) {
        Log.d(TAG, "getServiceIntent");
        Log.d(TAG, "SRV code : " + this.code);
        Intent intent = new Intent(ctx, serviceActivityClass);
        intent.putExtra("code", this.code);
        return intent;
    }
}
