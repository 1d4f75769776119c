/*
 * Checked exception the SDK throws for a missing app key or an unsupported feature.
 */
package com.cyrara.sdk;

public class BubblesException extends Exception {
    protected BubblesException(String message) {
        super(message);
    }
}
