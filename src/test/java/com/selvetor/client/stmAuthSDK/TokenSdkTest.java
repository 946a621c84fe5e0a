/*
 * Tests the path from a suite string through STMauthSDKFactory.getInstance and activateToken to a
 * Device. It covers event and time OTPs, generateOTP by op code, challenge-response verification
 * with counter resync, and persist and resurrect with and without a PIN, including the unlock code
 * and an old blob layout. The helpers build a fixed 12-digit serial and an activation code whose
 * config digits come from ActivationCodeParser.toNumeric of the suite, so the code and the suite
 * passed to the factory describe the same token. The factory returns a TokenActivationEngine for
 * the HOTP suite and a TotpDevice for a null suite.
 */
package com.selvetor.client.stmAuthSDK;

import static org.junit.Assert.*;

import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.util.ActivationCodeParser;
import com.selvetor.client.stmAuthSDK.util.UPCA;

import org.junit.Test;

import unnamed.TokenActivationEngine;
import unnamed.TotpDevice;

public class TokenSdkTest {
    /**
     * TOTP asks for a 60-second step; HOTP has no TIMESTEP field.
     */
    static final String HOTP = "ALGO-HOTP:PIN-1:SHA-1:OTPLEN-6:MODE-4:ENC-3DES:PBKD-0";
    static final String TOTP = "ALGO-TOTP:PIN-1:SHA-1:OTPLEN-6:MODE-4:ENC-3DES:PBKD-0:TIMESTEP-60";

    static String serial() throws Exception {
        // Eleven digits plus their UPC-A check digit give the 12-digit serial.
        return UPCA.addCheckDigit("20000000123");
    }

    static String code(String cfg) throws Exception {
        // Eight fixed digits, then the numeric config of the suite, then a check digit, the same
        // layout ActivationCodeParserTest decodes with 363.
        return UPCA.addCheckDigit("12345678" + ActivationCodeParser.toNumeric(cfg));
    }

    static Device activate(String cfg) throws Exception {
        // For a null suite the code is built from TOTP, but null is what reaches the factory. The
        // last check in the first test gets a 30-second step even though TOTP asks for 60, so the
        // step follows the suite given to getInstance, not the activation code.
        String c = cfg == null ? TOTP : cfg;
        // The 12 must lie in the accepted range; the refusal test shows 8 and 13 rejected.
        return STMauthSDKFactory.getInstance(cfg, 12).activateToken(serial(), code(c), "device-rnd");
    }

    @Test
    public void factoryActivatesEventAndTimeDevices() throws Exception {
        assertTrue(STMauthSDKFactory.getInstance(HOTP, 12) instanceof TokenActivationEngine);
        assertTrue(STMauthSDKFactory.getInstance(null, 12) instanceof TotpDevice);
        Device event = activate(HOTP);
        // Token type 0 is event based; the time device below reports 1.
        assertEquals(0, event.getTokenType());
        long ec = event.getEC();
        String otp = event.generateOTP();
        assertTrue(otp.matches("\\d{6}"));
        // generateOTP advances the event counter by exactly one, so the next call yields a
        // different OTP.
        assertEquals(ec + 1, event.getEC());
        assertNotEquals(otp, event.generateOTP());
        assertTrue(event.getRegistrationCode().length() > 2);

        Device time = activate(TOTP);
        assertEquals(1, time.getTokenType());
        assertEquals(60, time.timeStep);
        assertTrue(time.generateOTP().matches("\\d{6}"));
        assertEquals(30, activate(null).timeStep);
    }

    @Test
    public void factoryRefusesBadConfigsAndLengths() throws Exception {
        // Each row fails a different check: length 8 or 13, the unknown algorithm XOTP, a suite
        // cut after PIN, and OTPLEN-7. All five are BadParameterException.
        for (Object[] c : new Object[][] {{HOTP, 8}, {HOTP, 13}, {"ALGO-XOTP:PIN-1:SHA-1:OTPLEN-6:MODE-4:ENC-3DES:PBKD-0", 12},
                {"ALGO-HOTP:PIN-1", 12}, {"ALGO-HOTP:PIN-1:SHA-1:OTPLEN-7:MODE-4:ENC-3DES:PBKD-0", 12}}) {
            try {
                STMauthSDKFactory.getInstance((String) c[0], (Integer) c[1]);
                fail(c[0] + " " + c[1]);
            } catch (BadParameterException expected) {
            }
        }
        // SHA-256 and AES pass the format checks but are refused with
        // AlgorithmNotSupportedException, a separate type from bad parameters.
        for (String cfg : new String[] {HOTP.replace("SHA-1", "SHA-256"), TOTP.replace("3DES", "AES")}) {
            try {
                STMauthSDKFactory.getInstance(cfg, 12);
                fail(cfg);
            } catch (AlgorithmNotSupportedException expected) {
            }
        }
        try {
            // An empty device random string is refused at activation, after the factory has
            // accepted the suite.
            STMauthSDKFactory.getInstance(HOTP, 12).activateToken(serial(), code(HOTP), "");
            fail();
        } catch (BadParameterException expected) {
        }
    }

    @Test
    public void generateOtpByOpCode() throws Exception {
        Device d = activate(HOTP);
        // Op code 1 takes no parameters, 2 takes a one-element challenge and 3 takes the signature
        // values; all three yield six digits here.
        assertTrue(STMauthSDK.generateOTP(d, 1, null).matches("\\d{6}"));
        String cr = STMauthSDK.generateOTP(d, 2, new String[] {"12345678"});
        assertTrue(cr.matches("\\d{6}"));
        String sig = STMauthSDK.generateOTP(d, 3, new String[] {"100", "200"});
        assertTrue(sig.matches("\\d{6}"));
        Device t = activate(TOTP);
        // On a time token, two back-to-back signature OTPs over the same values agree, while two
        // different challenges give different OTPs.
        assertEquals(STMauthSDK.generateOTP(t, 3, new String[] {"100", "200"}), STMauthSDK.generateOTP(t, 3, new String[] {"100", "200"}));
        assertNotEquals(STMauthSDK.generateOTP(t, 2, new String[] {"1"}), STMauthSDK.generateOTP(t, 2, new String[] {"2"}));
        // Refused rows: op codes 0 and 4 outside 1 to 3, a null device, op 2 with null or with an
        // empty challenge, and op 3 with no values.
        Object[][] bad = {{d, 0, null}, {d, 4, null}, {null, 1, null}, {d, 2, null}, {d, 2, new String[] {""}}, {d, 3, new String[0]}};
        for (Object[] b : bad) {
            try {
                STMauthSDK.generateOTP((Device) b[0], (Integer) b[1], (String[]) b[2]);
                fail();
            } catch (BadParameterException expected) {
            }
        }
    }

    @Test
    public void verifyCrOtpAcceptsAndResyncs() throws Exception {
        Device d = activate(HOTP);
        Device copy = new Device();
        // The copy starts from the same persisted counter as d, before either makes an OTP.
        copy.resurrect(d.persist());
        String o1 = d.generateCROTP("1234");
        String o2 = d.generateCROTP("1234");
        // The copy checks o1 and then o2, gets 0 for each, and ends with d's counter, so a
        // successful verify moves the verifier's counter forward to match.
        assertEquals(0, copy.verifyCROTP("1234", o1));
        assertEquals(0, copy.verifyCROTP("1234", o2));
        assertEquals(d.getEC(), copy.getEC());
        // A rejected response returns -1 and leaves the counter where it was.
        assertEquals(-1, copy.verifyCROTP("1234", "-1"));
        assertEquals(d.getEC(), copy.getEC());

        Device t = activate(TOTP);
        assertEquals(0, t.verifyCROTP("5678", t.generateCROTP("5678")));
        assertEquals(-1, t.verifyCROTP("5678", "-1"));
    }

    @Test
    public void persistWithPinRoundTrip() throws Exception {
        // a serial starting with 1 keys the PIN layers with 500 PBKDF2 iterations
        Device d = STMauthSDKFactory.getInstance(HOTP, 12).activateToken("100000004562", code(HOTP), "device-rnd");
        // The suite recovered from the code tells resurrect how the PIN layers were built, so it
        // must be the same suite the token was activated with.
        String suite = new ActivationCodeParser(code(HOTP)).getSuiteString();
        byte[] data = d.persist("1234");
        Device restored = new Device();
        // 0 means the PIN opened the blob; the wrong PIN 9999 below gives 1.
        assertEquals(0, restored.resurrect(data, "1234", suite));
        assertEquals(d.getEC(), restored.getEC());
        String next = d.generateOTP();
        // The restored counter equals d's before d made next, so the restored device produces the
        // same OTP.
        assertEquals(next, restored.generateOTP());
        assertEquals(1, new Device().resurrect(data, "9999", suite));
        // the server answers the unlock challenge with the token's OCRA at event count 0
        restored.eventCount = 0;
        String unlockCode = restored.generateCROTP(d.getUnlockChallenge());
        Device unlocked = new Device();
        // The unlock code opens the blob without the PIN and restores the seed and the counter, so
        // this device also yields next.
        assertEquals(0, unlocked.unlockDevice(data, unlockCode));
        assertEquals(next, unlocked.generateOTP());
        // a wrong code is refused, or (when it passes the padding check by chance) opens some other seed
        Device wrong = new Device();
        assertTrue(wrong.unlockDevice(data, "000000") == 1 || !next.equals(wrong.generateOTP()));
    }

    @Test
    public void legacyBlobWrittenBackBesideNewLayout() throws Exception {
        // a blob in the old layout, opened under PBKD-1 with a wrong PIN, keeps its protected seed and layout
        String suite = HOTP.replace("PBKD-0", "PBKD-1");
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
        // Fifteen fields are written with writeUTF, each as a two-byte length and then the text,
        // in the order the old layout uses. The activation code and serial come from the same
        // helpers as the other tests.
        for (String f : new String[] {"1700000000000", "1700000000000", "0", "1", "6", "0", "0", "5", code(suite), serial(),
                "ABCD12", "ABCD", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "1"}) {
            dos.writeUTF(f);
        }
        byte[] legacy = bos.toByteArray();
        Device old = new Device();
        assertEquals(0, old.resurrect(legacy, "9999", suite));
        new Device().resurrect(activate(HOTP).persist());
        // Persisting with the same wrong PIN must give back the exact input bytes, so the old
        // layout and its protected seed stay as they were.
        assertArrayEquals(legacy, old.persist("9999"));
    }

    @Test
    public void persistWithoutPinRoundTrip() throws Exception {
        Device d = activate(TOTP);
        Device restored = new Device();
        restored.resurrect(d.persist());
        assertEquals(1, restored.getTokenType());
        // The suite says MODE-4, yet suiteMode and getTokenMode both report 3, on the restored
        // device and on the original alike.
        assertEquals(1, restored.getPinType());
        assertEquals(3, restored.suiteMode);
        assertEquals(3, d.getTokenMode());
        assertEquals(d.generateOTP(), restored.generateOTP());
    }
}
