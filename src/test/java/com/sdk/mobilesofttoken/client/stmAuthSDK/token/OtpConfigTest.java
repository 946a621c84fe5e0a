/*
 * Tests that OtpConfig turns a three-digit activation config into a colon-separated suite string,
 * and that its static parse and mode helpers read single fields back from such a string. It also
 * tests that UpcaSerial builds and checks UPC-A style serials. Inputs come from the helpers code
 * and badCheckDigit imported from DeviceTest. The exception type separates the two kinds of
 * refusal: ValidationException for a wrong check digit, and ConfigException for a malformed suite,
 * serial or argument.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.token;

import static com.sdk.mobilesofttoken.client.stmAuthSDK.DeviceTest.badCheckDigit;
import static com.sdk.mobilesofttoken.client.stmAuthSDK.DeviceTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.selvetor.client.stmAuthSDK.util.UPCA;

import org.junit.Test;

import unnamed.ValidationException;

public class OtpConfigTest {

    @Test
    public void decodesTheFlagsAndReadsThemBack() throws Exception {
        // 5: PIN-1, MODE-3; 6: TOTP, OTPLEN-8; 3: PBKD-1, RC-ON, 3DES
        String time = new OtpConfig(code("563")).decode();
        // The expected string fixes the field order. Only this TOTP form carries a TIMESTEP field,
        // and its 30 is not among the three config digits, so decode adds it on its own.
        assertEquals("ALGO-TOTP:PIN-1:SHA-1:OTPLEN-8:MODE-3:ENC-3DES:PBKD-1:TIMESTEP-30:RC-ON", time);
        assertEquals("TOTP", OtpConfig.parseAlgo(time));
        assertTrue(OtpConfig.parsePin(time));
        assertEquals(1, OtpConfig.parsePbkd(time));
        assertTrue(OtpConfig.parseRc(time));
        // MODE-3 is odd and counts as high, while the HOTP case below has MODE-2, which is even
        // and not high; so the high/low boundary falls between 2 and 3 for these two cases.
        assertFalse(OtpConfig.isModeEven(time));
        assertTrue(OtpConfig.isModeHigh(time));

        // 2: PIN-0, MODE-2; 3: HOTP, OTPLEN-10; 4: PBKD-0, RC-OFF, AES (SHA-256)
        String event = new OtpConfig(code("234")).decode();
        assertEquals("ALGO-HOTP:PIN-0:SHA-256:OTPLEN-10:MODE-2:ENC-AES:PBKD-0:RC-OFF", event);
        assertEquals("HOTP", OtpConfig.parseAlgo(event));
        assertFalse(OtpConfig.parsePin(event));
        assertEquals(0, OtpConfig.parsePbkd(event));
        assertFalse(OtpConfig.parseRc(event));
        assertTrue(OtpConfig.isModeEven(event));
        assertFalse(OtpConfig.isModeHigh(event));
    }

    @Test
    public void refusesBadCodesAndSuites() throws Exception {
        try {
            // The constructor itself throws on the altered check digit, so the digit is verified
            // before anything is decoded.
            new OtpConfig(badCheckDigit(code("010")));
            fail("wrong check digit");
        } catch (ValidationException e) {
            // refused
        }
        // The strings fail for different reasons: the unknown algorithm XOTP, an RC value that is
        // neither ON nor OFF, missing MODE and RC fields, and an empty string. The first one has a
        // valid RC-OFF and is still refused, so parseRc checks the whole suite, not only its RC
        // field.
        String[] bad = { "ALGO-XOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:RC-OFF",
                "ALGO-HOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:RC-MAYBE",
                "ALGO-HOTP:PIN-0:SHA-1:OTPLEN-6:ENC-3DES:PBKD-0", "" };
        for (String s : bad) {
            try {
                OtpConfig.parseRc(s);
                fail(s);
            } catch (ConfigException e) {
                // refused
            }
        }
        try {
            // OTPLEN is left out, so every later field sits one place early. parsePbkd refuses it,
            // which shows it reads fields by position. The message is asserted word for word, so
            // changing it in OtpConfig breaks this test.
            OtpConfig.parsePbkd("ALGO-HOTP:PIN-0:SHA-1:MODE-1:ENC-3DES:PBKD-0:RC-OFF");
            fail("PBKD out of place");
        } catch (ConfigException e) {
            assertEquals("Expected --- PBKD-{0|1}", e.getMessage());
        }
    }

    @Test
    public void upcaSerials() throws Exception {
        String made = UpcaSerial.makeSerialDefault("salt".getBytes());
        // A default serial has 16 digits: the prefix 040102, then ten digits, the last of which is
        // the UPC-A check digit over the first 15.
        assertTrue(made.matches("040102[0-9]{10}"));
        assertEquals(UPCA.addCheckDigit(made.substring(0, 15)), made);
        // The exponent becomes the last two prefix digits, zero-padded: 7 gives 040107, and the
        // default above gives 02.
        assertTrue(UpcaSerial.makeSerial(7, "salt".getBytes()).startsWith("040107"));
        // the 11-digit body with its own check digit is a valid serial
        String serial = UPCA.addCheckDigit(made.substring(4, 15));
        assertTrue(UpcaSerial.checkSerial(serial));
        // In the 12-digit serial built from 04123456789, the leading 04 and the trailing check
        // digit are dropped, and the middle 123456789 is read as a long.
        assertEquals(123456789L, UpcaSerial.getSerialNumber(UPCA.addCheckDigit("04123456789")));

        try {
            UpcaSerial.checkSerial(badCheckDigit(serial));
            fail("wrong check digit");
        } catch (ValidationException e) {
            // refused
        }
        // A short string, a blank and null all give ConfigException, not a check-digit failure and
        // not a NullPointerException.
        String[] wrong = { "12345", " ", null };
        for (String s : wrong) {
            try {
                UpcaSerial.checkSerial(s);
                fail(s);
            } catch (ConfigException e) {
                // refused
            }
        }
        try {
            // 100 has three digits, one more than the two-digit exponent field allows.
            UpcaSerial.makeSerial(100, "salt".getBytes());
            fail("exponent");
        } catch (ConfigException e) {
            assertEquals("Expected max of 2 digits token exponent type", e.getMessage());
        }
    }
}
