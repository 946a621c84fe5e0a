package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

public class UnsupportedException extends Exception {
    public UnsupportedException(String s) {
        super(s);
    }
}
