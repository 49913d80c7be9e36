/*
 * Checked exception carrying only a message string, with no cause or extra data.
 */
package com.ixberel.wpsapp;

public class ConferenceException extends Exception {
    public ConferenceException(String message) {
        super(message);
    }
}
