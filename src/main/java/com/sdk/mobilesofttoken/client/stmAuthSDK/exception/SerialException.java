package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

public class SerialException extends Exception {
    public SerialException(String s) {
        super(s);
    }
}
