package com.sdk.mobilesofttoken.client.stmAuthSDK.exception;

public class ConfigException extends Exception {
    public ConfigException(String s) {
        super(s);
    }
}
