package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

public class CryptoException extends Exception {
    public CryptoException(String s) {
        super(s);
    }
}
