/*
 * Checked exception type; the second constructor stores a message.
 */
package com.selvetor.client.stmAuthSDK.exceptions;

public class SystemErrorException extends Exception {
    public SystemErrorException() {
    }

    public SystemErrorException(String s) {
        super(s);
    }
}
