/*
 * Checks the MD5 digest, the HMAC, RSA signing and the seeded DigestRandom against fixed
 * upper-case hex outputs and against each other. The md5 and hmac helpers hex-encode a string's
 * digest through HexUtil, and hmac feeds the message from offset 2 of a larger buffer. One Hmac
 * instance serves every HMAC case, so those asserts rely on setKey restarting the MAC. The RSA
 * test signs with a key pair built from a seeded DigestRandom and verifies through a public key
 * rebuilt from its string form.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class CryptoHelpersTest {

    static String md5(String s) {
        MD5Digest d = new MD5Digest();
        // The character count stands in for the byte count, which holds because every input here
        // is ASCII.
        d.update(s.getBytes(), 0, s.length());
        return HexUtil.toHex(d.doFinal());
    }

    @Test
    public void md5Rfc1321() {
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", md5(""));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", md5("abc"));
        assertEquals("57EDF4A22BE3C955AC49DA2E2107B67A",
                md5("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    static byte[] fill(int n, int b) {
        byte[] a = new byte[n];
        Arrays.fill(a, (byte) b);
        return a;
    }

    static String hmac(Hmac h, byte[] key, String msg) throws Exception {
        h.setKey(new KeyParam(key, 0, key.length, "RAW"));
        // Starting the update at offset 2 skips the two leading bytes, so a MAC that ignored the
        // offset would not match.
        byte[] buf = ("xx" + msg).getBytes();
        h.update(buf, 2, msg.length());
        return HexUtil.toHex(h.doFinal());
    }

    @Test
    public void hmacRfc2202() throws Exception {
        Hmac h = new Hmac();
        assertEquals("B617318655057264E28BC0B6FB378C8EF146BE00", hmac(h, fill(20, 0x0b), "Hi There"));
        assertEquals("EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79", hmac(h, "Jefe".getBytes(), "what do ya want for nothing?"));
        assertEquals("AA4AE5E15272D00E95705637CE8A3B55ED402112",
                hmac(h, fill(80, 0xaa), "Test Using Larger Than Block-Size Key - Hash Key First"));
        // a new key drops input given under the old one
        h.setKey(new KeyParam(fill(20, 1), 0, 20, "RAW"));
        h.update("stale".getBytes(), 0, 5);
        // hmac() sets a fresh key before its update, so matching the first case shows the five
        // stale bytes were dropped.
        assertEquals("B617318655057264E28BC0B6FB378C8EF146BE00", hmac(h, fill(20, 0x0b), "Hi There"));
        try {
            h.setKey(new KeyParam(new byte[0], 0, 0, "RAW"));
            // fail() throws AssertionError, an Error rather than an Exception, so the catch below
            // does not swallow it.
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void rsaSignatureVerifiesWhatItSigned() {
        RsaKeyPairGenerator g = new RsaKeyPairGenerator();
        g.initialize(1024, BigInteger.valueOf(65537L), new DigestRandom("seed".getBytes()));
        RsaKeyPair pair = g.generate();
        byte[] msg = "message".getBytes();
        RsaSignature s = new RsaSignature();
        assertTrue(s.signWithAlgorithm(msg, 0, msg.length, pair.privateKey, "sha1withrsaencryption"));
        byte[] sig = s.signature;
        RsaPublicKey pub = new RsaPublicKey(pair.publicKey.toString());
        // Algorithm names are matched without regard to case, since the signature was made under
        // the lower-case form.
        assertTrue(s.verifyWithAlgorithm(msg, 0, msg.length, pub, sig, 0, sig.length, "SHA1withRSAEncryption"));
        assertFalse(s.verifyWithAlgorithm("massage".getBytes(), 0, 7, pub, sig, 0, sig.length, "sha1withrsaencryption"));
        assertFalse(s.verifyWithAlgorithm(msg, 0, msg.length, pub, sig, 0, sig.length, "sha256withrsaencryption"));
        assertFalse(s.signWithAlgorithm(msg, 0, msg.length, pair.privateKey, null));
        // data and signature taken from inside larger buffers
        byte[] padded = new byte[sig.length + 3];
        System.arraycopy(sig, 0, padded, 3, sig.length);
        assertTrue(s.verifyWithAlgorithm("xxmessage".getBytes(), 2, msg.length, pub, padded, 3, sig.length, "sha1withrsaencryption"));
        // the raw public-key operation reads its input at the given offset
        assertTrue(s.verify("xxsecret".getBytes(), 2, 6, pub));
        // 128 bytes is the 1024-bit modulus length, and applying the private key to the recovered
        // value gives back the six input bytes in encodedDigest.
        assertTrue(s.sign(s.getRecoveredDigest(), 0, 128, pair.privateKey));
        assertArrayEquals("secret".getBytes(), s.encodedDigest);
    }

    @Test
    public void digestRandomRepeatsForTheSameSeed() {
        byte[] a = new byte[50], b = new byte[50], c = new byte[50];
        new DigestRandom("seed".getBytes()).fillBytes(a);
        new DigestRandom("seed".getBytes()).fillBytes(b);
        // A one-character change to the seed must change the 50-byte output.
        new DigestRandom("seeds".getBytes()).fillBytes(c);
        assertArrayEquals(a, b);
        assertFalse(Arrays.equals(a, c));
    }
}
