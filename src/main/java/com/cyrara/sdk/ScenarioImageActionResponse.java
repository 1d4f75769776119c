package com.cyrara.sdk;

import java.io.Serializable;

/**
 * An ImageResponse follows a JSON format
 */
public class ScenarioImageActionResponse implements Serializable {

	/**
	 * An empty type means no action.
	 */
	protected String type = "";
	protected ScenarioImageActionUriResponse uri = new ScenarioImageActionUriResponse();
	protected String url = "";
	
	/**
	 * Checks if the ImageActionResponse is valid; an empty type means no action and is valid.
	 */
	protected boolean isValid() {
		
		boolean res = true;
		if (!this.type.isEmpty()) {
			// "URI" needs a default or fallback URI, "WVW" needs a non-empty url, and any other
			// non-empty type is invalid.
			switch (this.type) {
				case ScenarioResponse.TYPE_URI:
					res = this.uri.isValid();
					break;
				case ScenarioResponse.TYPE_WEBVIEW:
					res = this.url != null && !this.url.isEmpty();
					break;
				default:
					res = false;
			}
		}
		return res;
	}	
	
	/**
	 * Returns a json representation of the ImageActionResponse.
	 */
	public String toString() {
		// This output is for logging. Values are neither quoted nor escaped.
		String debug = "{";
		if (this.type != null) {
			debug += "type: " + this.type;
		}
		if (this.uri != null) {
			debug += ", ";
			debug += "uri: " + this.uri.toString();
		}
		if (this.url != null) {
			debug += ", ";
			debug += "url: " + this.url;
		}
		debug += "}";
		return debug;
	}
	
}
