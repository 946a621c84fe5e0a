package com.sdk.mobilesofttoken.crypto.engines;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;

import com.sdk.mobilesofttoken.crypto.params.KeyParams;

/**
 * Raw DES-EDE3 on single 8-byte blocks (no chaining, no padding), backed by the JDK.
 */
public final class BlockCipher {
    private Cipher cipher;

    public void init(boolean forEncryption, KeyParams key) {
        try {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getKey(), "DESede"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            return cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
