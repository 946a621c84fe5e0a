package com.sdk.mobilesofttoken.crypto.params;

/**
 * A key with the initialisation vector for CBC mode.
 */
public final class IvParams {
    private final KeyParams parameters;
    private final byte[] iv;

    public IvParams(KeyParams parameters, byte[] iv) {
        this.parameters = parameters;
        this.iv = iv.clone();
    }

    public KeyParams getParameters() {
        return parameters;
    }

    public byte[] getIV() {
        return iv;
    }
}
