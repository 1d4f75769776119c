/*
 * Gson model for a shop's Facebook page id and like count, as strings.
 */
package com.cyrara.service.recharge.api;

public class FacebookAPI {
    public String id = null;
    public String likes = null;
}
