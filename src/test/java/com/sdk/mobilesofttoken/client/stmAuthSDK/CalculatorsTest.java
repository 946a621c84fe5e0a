/*
 * Checks the SDK's one-time-password and key-derivation code against fixed vectors and the JDK.
 * Two HOTP/TOTP calculators are covered. The otp2 one takes raw key bytes and a long counter. The
 * otp one takes hex strings for key and moving factor, plus a digit count and an HMAC name.
 * OcraCalculator takes a suite string followed by hex or text inputs, and Pbkdf2 is compared byte
 * for byte with SecretKeyFactory.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.ocra.OcraCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

/** RFC 4226, RFC 6238 and RFC 6287 test values; PBKDF2 against the JDK's PBKDF2WithHmacSHA1. */
public class CalculatorsTest {
    /**
     * SEED20 is 40 hex digits, a 20-byte key for the SHA-1 cases. SEED32 adds 24 more digits for
     * 32 bytes, as the SHA-256 cases need.
     */
    static final String SEED20 = "3132333435363738393031323334353637383930";
    static final String SEED32 = SEED20 + "313233343536373839303132";

    /**
     * Pads a counter to 16 upper-case hex digits, the 8-byte moving factor the otp calculator
     * parses: 59 / 30 = 1 gives 0000000000000001.
     */
    static String hex16(long v) {
        String s = Long.toHexString(v).toUpperCase();
        while (s.length() < 16) s = "0" + s;
        return s;
    }

    @Test
    public void hotpRfc4226() throws Exception {
        String[] expected = { "755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489" };
        byte[] key = "12345678901234567890".getBytes();
        for (int i = 0; i < expected.length; i++) {
            // After key and counter come the digit count, whether to append a check digit, and a
            // truncation offset. With -1 the results match the RFC's dynamic truncation.
            assertEquals(expected[i], com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(key, i, 6, false, -1));
        }
        // with the credit-card check digit appended
        assertEquals("7552243", com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(key, 0, 6, true, -1));
    }

    @Test
    public void totpRfc6238() throws Exception {
        long[] times = { 59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L };
        String[] sha1 = { "94287082", "07081804", "14050471", "89005924", "69279037", "65353130" };
        String[] sha256 = { "46119246", "68084774", "67062674", "91819424", "90698825", "77737706" };
        for (int i = 0; i < times.length; i++) {
            // The step is whole seconds divided by 30, truncated: 59 gives 1, and 1111111109 gives
            // 37037036.
            String t = hex16(times[i] / 30);
            assertEquals(sha1[i], com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(SEED20, t, "8", "HmacSHA1"));
            // The SHA-256 cases use the 32-byte key with the same moving factors and 8 digits.
            assertEquals(sha256[i], com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(SEED32, t, "8", "HmacSHA256"));
        }
        // a moving factor with its top bit set parses to 9 bytes; it is the same 8-byte counter as HOTP's
        byte[] key = "12345678901234567890".getBytes();
        // 0xF000000000000001L is negative as a long, so the two results agree only if otp2 treats
        // its counter as an unsigned 8-byte value.
        assertEquals(com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(key, 0xF000000000000001L, 8, false, -1),
                com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(SEED20, "F000000000000001", "8", "HmacSHA1"));
    }

    @Test
    public void ocraRfc6287() throws Exception {
        String[] qn08 = { "237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470" };
        for (int i = 0; i < 10; i++) {
            // The question is digit i written eight times, for example 33333333 when i is 3.
            String q = "" + i + i + i + i + i + i + i + i;
            // After the suite and key come the counter, the question and the PIN hash, then an
            // argument that is empty in every call here, then the timestamp. Fields the suite does
            // not use are passed as empty strings.
            assertEquals(qn08[i], OcraCalculator.generate("OCRA-1:HOTP-SHA1-6:QN08", SEED20, "", q, "", "", ""));
        }
        String[] counter = { "65347737", "86775851", "78192410", "71565254", "10104329", "65983500", "70069104", "91771096", "75011558", "08522129" };
        String pinHash = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";
        for (int i = 0; i < 10; i++) {
            // The C suite takes the counter i as a decimal string, and the PSHA1 suite takes the
            // PIN hash as hex.
            assertEquals(counter[i], OcraCalculator.generate("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", SEED32, "" + i, "12345678", pinHash, "", ""));
        }
        // The SHA-512 suite needs a 64-byte key, made here by hex-encoding 64 characters of text.
        String seed64 = HexUtil.toHex("1234567890123456789012345678901234567890123456789012345678901234".getBytes());
        // T1M reads the timestamp argument as a hex count of minutes.
        assertEquals("95209754", OcraCalculator.generate("OCRA-1:HOTP-SHA512-8:QN08-T1M", seed64, "", "00000000", "", "", "132d0b6"));
        // QA08 takes an alphanumeric question, here 16 characters long.
        assertEquals("28247970", OcraCalculator.generate("OCRA-1:HOTP-SHA256-8:QA08", SEED32, "", "CLI22220SRV11110", "", "", ""));
    }

    @Test
    public void pbkdf2MatchesTheJdk() throws Exception {
        byte[] salt = "040102123456789".getBytes();
        // deriveKey gets a length of 24 while the JDK side asks for 320 bits, which is 40 bytes.
        // Since the arrays match, this Pbkdf2 returns whole 20-byte HMAC-SHA1 blocks, two blocks
        // for 24 bytes, without cutting to the length.
        byte[] key = new Pbkdf2("2468".getBytes(), salt, 1000).deriveKey(24);
        byte[] jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("2468".toCharArray(), salt, 1000, 320)).getEncoded();
        assertArrayEquals(jdk, key);
        try {
            // Zero iterations must raise IllegalArgumentException with exactly this message, from
            // either the constructor or deriveKey.
            new Pbkdf2("2468".getBytes(), salt, 0).deriveKey(24);
            fail("no iterations");
        } catch (IllegalArgumentException e) {
            assertEquals("iteration count must be at least 1.", e.getMessage());
        }
    }
}
