/*
 * Checked exception for an unsupported algorithm, with optional message text.
 */
package com.selvetor.client.stmAuthSDK.exceptions;

public class AlgorithmNotSupportedException extends Exception {
    public AlgorithmNotSupportedException() {
    }

    public AlgorithmNotSupportedException(String s) {
        super(s);
    }
}
