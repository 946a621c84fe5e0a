package com.sdk.mobilesofttoken.crypto;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.security.GeneralSecurityException;

import com.sdk.mobilesofttoken.crypto.params.IvParams;

/**
 * DES-EDE3-CBC with PKCS#5 padding, backed by the JDK. Each update (encrypt) or process (decrypt)
 * call is one whole operation under the key and IV given to init; getOutput gives its result.
 */
public final class TripleDesCipher {
    private static final String DES_EDE3_CBC = "1.2.840.113549.3.7";

    private IvParams params;
    private byte[] output;

    public boolean init(String oid, IvParams params) {
        if (!DES_EDE3_CBC.equals(oid)) {
            return false;
        }
        this.params = params;
        return true;
    }

    /** Encrypts; false when it fails. */
    public boolean update(byte[] in, int off, int len) {
        try {
            output = cipher(Cipher.ENCRYPT_MODE).doFinal(in, off, len);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Decrypts; false when the padding is bad, which is how a wrong key shows. */
    public boolean process(byte[] in, int off, int len) throws GeneralSecurityException {
        try {
            output = cipher(Cipher.DECRYPT_MODE).doFinal(in, off, len);
            return true;
        } catch (BadPaddingException e) {
            return false;
        }
    }

    public byte[] getOutput() {
        return output;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(params.getParameters().getKey(), "DESede"),
                new IvParameterSpec(params.getIV()));
        return c;
    }
}
