package com.sdk.mobilesofttoken.client.stmAuthSDK.mac;

import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;

/**
 * HMAC over SHA-1, backed by the JDK.
 */
public final class Mac {
    private final javax.crypto.Mac mac;

    public Mac(Sha1Digest digest) {
        try {
            mac = javax.crypto.Mac.getInstance("HmacSHA1");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getMacSize() {
        return mac.getMacLength();
    }

    /** Starts a new MAC under the key; an empty key is refused. */
    public void init(byte[] key) {
        try {
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void update(byte[] in, int off, int len) {
        mac.update(in, off, len);
    }

    /** Writes the MAC into out at off and returns its length. */
    public int doFinal(byte[] out, int off) {
        try {
            mac.doFinal(out, off);
        } catch (ShortBufferException e) {
            throw new IllegalArgumentException(e);
        }
        return mac.getMacLength();
    }
}
