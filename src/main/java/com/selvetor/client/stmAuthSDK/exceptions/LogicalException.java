/*
 * Checked exception with a no-argument constructor and a message-taking constructor.
 */
package com.selvetor.client.stmAuthSDK.exceptions;

public class LogicalException extends Exception {
    public LogicalException() {
    }

    public LogicalException(String s) {
        super(s);
    }
}
