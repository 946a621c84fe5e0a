package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha256Digest;

/**
 * HMAC-SHA256 over {@link Hmac}.
 */
public final class HmacSha256 {
    public final Hmac hmac = new Hmac(new Sha256Digest(), 1);

    public byte[] doFinal() throws Exception {
        return hmac.doFinal();
    }
}
