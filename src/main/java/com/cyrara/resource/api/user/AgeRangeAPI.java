/*
 * Age bounds, min and max, kept as strings.
 */
package com.cyrara.resource.api.user;

public class AgeRangeAPI {
    public String min;
    public String max;
}
