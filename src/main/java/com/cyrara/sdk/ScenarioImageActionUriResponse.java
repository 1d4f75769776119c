package com.cyrara.sdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An ImageActionResponse follows a JSON format
 */
public class ScenarioImageActionUriResponse implements Serializable {
	
	/**
	 * "default" is a Java keyword, so the field is renamed and mapped back for JSON.
	 */
	@SerializedName("default")
	protected String _default = null;
	protected String fallback = null;
	
	/**
	 * Checks if ImageActionUriResponse has any field.
	 */
    protected boolean isValid() {		
		// Either a non-empty default or a non-empty fallback is enough.
		return (this._default != null && !this._default.isEmpty()) ||
				(this.fallback != null && !this.fallback.isEmpty());
	}
    
    /**
	 * Returns a json representation of the ImageActionUriResponse.
	 */
	public String toString() {
		String debug = "{";
		if (this._default != null) {
			debug += "default: " + this._default;
		}
		if (this.fallback != null) {
			debug += ", ";
			debug += "fallback: " + this.fallback;
		}
		debug += "}";
		return debug;
	}
	
}
