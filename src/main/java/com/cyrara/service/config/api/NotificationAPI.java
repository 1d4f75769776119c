/*
 * JSON model of one notification: its colour settings and per-platform app strings.
 */
package com.cyrara.service.config.api;

public class NotificationAPI {

	public NotifColorAPI color;
	
	public NotifAppAPI app;

}
