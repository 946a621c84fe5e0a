package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;

/**
 * HMAC-SHA1 over {@link Hmac}.
 */
public final class HmacSha1 {
    public final Hmac hmac = new Hmac(new Sha1Digest(), 0);

    public void init(KeyParam key) throws Exception {
        hmac.init(key);
    }

    public void update(byte[] input, int offset, int len) {
        hmac.update(input, offset, len);
    }

    public byte[] doFinal() throws Exception {
        return hmac.doFinal();
    }
}
