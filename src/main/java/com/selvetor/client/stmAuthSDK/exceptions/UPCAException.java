/*
 * Checked exception declared by the ActivationCodeParser constructor, alongside
 * BadParameterException.
 */
package com.selvetor.client.stmAuthSDK.exceptions;

public class UPCAException extends Exception {
    public UPCAException() {
    }

    public UPCAException(String s) {
        super(s);
    }
}
