/*
 * Gson target for replies that carry only a success flag.
 */
package com.cyrara.resource.api;

public class BaseResponse {
    public Boolean success;
}
