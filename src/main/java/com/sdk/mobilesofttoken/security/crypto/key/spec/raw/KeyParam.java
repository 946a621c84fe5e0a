package com.sdk.mobilesofttoken.security.crypto.key.spec.raw;

/**
 * Raw key bytes for the HMACs.
 */
public final class KeyParam {
    public byte[] keyBytes;

    public KeyParam(byte[] key, int off, int len, String format) {
        keyBytes = new byte[len];
        System.arraycopy(key, off, keyBytes, 0, len);
    }
}
