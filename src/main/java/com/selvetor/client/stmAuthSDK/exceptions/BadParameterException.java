/*
 * Checked exception ActivationCodeParser throws for a malformed configuration section.
 */
package com.selvetor.client.stmAuthSDK.exceptions;

public class BadParameterException extends Exception {
    public BadParameterException() {
    }

    public BadParameterException(String s) {
        super(s);
    }
}
