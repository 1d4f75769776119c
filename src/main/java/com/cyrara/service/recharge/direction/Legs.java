/*
 * Gson model of one route leg, holding only its duration.
 */
package com.cyrara.service.recharge.direction;

public class Legs {

    public Duration duration = null;

}
