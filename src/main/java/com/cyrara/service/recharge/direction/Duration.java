/*
 * Gson model of a leg duration: display text and raw value, both strings.
 */
package com.cyrara.service.recharge.direction;

public class Duration {

    public String text = null;
    public String value = null;

}
