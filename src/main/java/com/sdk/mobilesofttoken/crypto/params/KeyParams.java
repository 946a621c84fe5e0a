package com.sdk.mobilesofttoken.crypto.params;

/**
 * A DES-EDE3 key.
 */
public final class KeyParams {
    private final byte[] key;

    public KeyParams(byte[] key) {
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key;
    }
}
