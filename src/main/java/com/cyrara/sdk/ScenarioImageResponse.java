package com.cyrara.sdk;

import java.io.Serializable;

/**
 * An ImageResponse follows a JSON format
 */
public class ScenarioImageResponse implements Serializable {

	protected String url = null;
	protected ScenarioImageActionResponse action = new ScenarioImageActionResponse();

	/**
	 * Checks if ImageResponse has any field
	 */
    protected boolean isValid() {		
		// A non-empty url is required. An action with an empty type still counts as valid.
		return this.url != null && !this.url.isEmpty() ? this.action.isValid() : false;
	}
    
    /**
	 * Returns a json representation of the ImageResponse.
	 */
	public String toString() {
		String debug = "{";
		if (this.url != null) {
			debug += "url: " + this.url;
		}
		if (this.action != null) {
			debug += ", ";	
			debug += "action: " + this.action.toString();
		}
		debug += "}";
		return debug;
	}
	
}
