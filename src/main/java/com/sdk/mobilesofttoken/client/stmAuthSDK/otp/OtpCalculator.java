/*
 * Computes an HOTP-style one-time password from a hex seed and a hex moving factor. The moving
 * factor becomes an 8-byte big-endian counter, and the seed bytes key an HMAC-SHA1 or HMAC-SHA256
 * over that counter. The MAC is then cut by dynamic truncation to a decimal code of the requested
 * length, left-padded with zeros. The class keeps no state beyond a constant table of powers of
 * ten.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp;

import java.math.BigInteger;

import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.HmacSha1;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.HmacSha256;
import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;

public final class OtpCalculator {
    /**
     * Entry n is 10 to the power n, so the code length serves directly as the index; this covers
     * lengths 0 to 10, and 10^10 needs a long.
     */
    private static final long[] DIGITS_POWER;

    static {
        DIGITS_POWER = new long[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000, 10000000000L};
    }

    public static String generateOtp(String seed, String movingFactor, String digits, String macAlgorithm) throws Exception {
        int otpLength = Integer.parseInt(digits);
        byte[] mfBB = new byte[8];
        if (movingFactor.length() > 0) {
            byte[] mfBAOrig = new BigInteger(movingFactor, 16).toByteArray();
            int mfBALen = mfBAOrig.length;
            int index = 0;
            int j;
            // toByteArray returns a minimal two's-complement array, so a 9-byte result carries a
            // sign byte ahead of 8 value bytes, and that byte is skipped. Shorter results are
            // right-aligned: for example, "1A2B" gives bytes 1A,2B placed at mfBB[6] and mfBB[7].
            if (mfBALen != 9) {
                for (j = 0; j < 8 && j < mfBAOrig.length; j++) {
                    mfBB[(j + 8) - mfBAOrig.length] = mfBAOrig[j];
                }
            } else {
                while (index < 8 && index < mfBAOrig.length) {
                    mfBB[index] = mfBAOrig[index + 1];
                    index++;
                }
            }
        }
        byte[] sBytes = new BigInteger(seed, 16).toByteArray();
        byte[] sBytesRS = sBytes;
        byte[] hs;
        // drop the leading zero byte that the hex parsing may add
        if (sBytes[0] == (byte) 0) {
            sBytesRS = new byte[(sBytes.length - 1)];
            int j = 0;
            while (j < sBytesRS.length) {
                sBytesRS[j] = sBytes[j + 1];
                j++;
            }
            hs = computeHmac(macAlgorithm, sBytesRS, mfBB);
        } else {
            hs = computeHmac(macAlgorithm, sBytesRS, mfBB);
        }
        // dynamic truncation of the MAC to a 31-bit value
        int offset = hs[hs.length - 1] & 15;
        // offset ranges from 0 to 15, taken from the low nibble of the last MAC byte. The four
        // bytes starting there form a big-endian int, with the top bit masked so the value stays
        // non-negative.
        int binary = ((hs[offset] & 127) << 24) | ((hs[offset + 1] & 255) << 16) | ((hs[offset + 2] & 255) << 8) | (hs[offset + 3] & 255);
        // Example: binary 1234567890 with length 6 gives 1234567890 % 1000000 = 567890. A
        // remainder of 4821 is padded by the loop below to "004821".
        String truncatedOtp = Long.toString(binary % DIGITS_POWER[otpLength]);
        while (truncatedOtp.length() < otpLength) {
            truncatedOtp = new StringBuffer("0").append(truncatedOtp).toString();
        }
        return truncatedOtp;
    }

    /**
     * The algorithm is chosen by exact name match. The SHA-256 path calls init and update on the
     * wrapper's hmac field but calls doFinal on the wrapper itself.
     */
    private static byte[] computeHmac(String macAlgorithm, byte[] key, byte[] mfBB) throws Exception {
        byte[] hs = null;
        if (macAlgorithm.equals("HmacSHA1")) {
            HmacSha1 mac = new HmacSha1();
            mac.init(new KeyParam(key, 0, key.length, "RAW"));
            mac.update(mfBB, 0, mfBB.length);
            hs = mac.doFinal();
        } else if (macAlgorithm.equals("HmacSHA256")) {
            HmacSha256 mac = new HmacSha256();
            mac.hmac.init(new KeyParam(key, 0, key.length, "RAW"));
            mac.hmac.update(mfBB, 0, mfBB.length);
            hs = mac.doFinal();
        }
        return hs;
    }
}
