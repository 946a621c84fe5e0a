/*
 * Tests ActivationCodeParser and the UPCA helpers. The parser recovers a full suite string from
 * the config digits of a 12-digit activation code whose check digit is verified. Its static
 * getters read single fields from a suite string and throw BadParameterException on null or
 * malformed input. The UPCA helpers add and verify check digits, and generate serials from a type
 * and seed bytes. The round trip from toNumeric to getSuiteString is shown on a full suite and on
 * the 000 config.
 */
package com.selvetor.client.stmAuthSDK.util;

import static org.junit.Assert.*;

import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;

import org.junit.Test;

public class ActivationCodeParserTest {

    @Test
    public void suiteStringFromActivationCode() throws Exception {
        String cfg = "ALGO-TOTP:PIN-1:SHA-1:OTPLEN-8:MODE-2:ENC-3DES:PBKD-1:TIMESTEP-30:RC-ON";
        // Nine suite fields collapse to three digits; behind 12345678 and with a check digit they
        // form the 12-digit code.
        assertEquals("363", ActivationCodeParser.toNumeric(cfg));
        String suite = new ActivationCodeParser(UPCA.addCheckDigit("12345678363")).getSuiteString();
        assertEquals(cfg, suite);
        assertEquals(8, ActivationCodeParser.getOTPLength(suite));
        assertEquals("TOTP", ActivationCodeParser.getTokenType(suite));
        assertEquals(30, ActivationCodeParser.getTimeStep(suite));
        assertTrue(ActivationCodeParser.isCRModeEnabled(suite));
        // MODE-2 reads as challenge-response on and signature off.
        assertFalse(ActivationCodeParser.isSGModeEnabled(suite));
        assertTrue(ActivationCodeParser.isPinEnabled(suite));
        assertEquals(1, ActivationCodeParser.getPinType(suite));
        assertTrue(ActivationCodeParser.isRCDisplayEnabled(suite));
        // The hash name comes back without its hyphen, SHA1 rather than SHA-1, and ENC-3DES reads
        // as encryption type 0.
        assertEquals("SHA1", ActivationCodeParser.getSHAMode(suite));
        assertEquals(0, ActivationCodeParser.getEncType(suite));
        // Config 000 decodes to HOTP, PIN-0, OTPLEN-4, MODE-1 and RC-OFF, with no TIMESTEP since
        // the algorithm is HOTP.
        assertEquals("ALGO-HOTP:PIN-0:SHA-1:OTPLEN-4:MODE-1:ENC-3DES:PBKD-0:RC-OFF",
                new ActivationCodeParser(UPCA.addCheckDigit("12345678000")).getSuiteString());
    }

    @Test
    public void parserRefusesBadInput() throws Exception {
        try {
            String code = UPCA.addCheckDigit("12345678363");
            // The check digit d is replaced by (d+1)%10, for example 2 becomes 3 and 9 becomes 0,
            // so the code can never pass its check.
            new ActivationCodeParser(code.substring(0, 11) + (code.charAt(11) - '0' + 1) % 10);
            fail();
        } catch (UPCAException expected) {
        }
        // null, a suite cut after PIN, and OTPLEN-5 all give BadParameterException, not a
        // NullPointerException or a bad index.
        for (String cfg : new String[] {null, "ALGO-HOTP:PIN-1", "ALGO-HOTP:PIN-1:SHA-1:OTPLEN-5:MODE-1:ENC-3DES:PBKD-0"}) {
            try {
                ActivationCodeParser.getOTPLength(cfg);
                fail(cfg);
            } catch (BadParameterException expected) {
            }
        }
    }

    @Test
    public void upcaCheckDigitsAndSerials() throws Exception {
        // Worked UPC-A check: the digits in odd places sum to 0+6+0+2+1+5=14, and 14×3=42; the
        // even places sum to 3+0+0+9+4=16; 42+16=58, and (10−8)%10 gives the check digit 2.
        assertEquals("036000291452", UPCA.addCheckDigit("03600029145"));
        assertTrue(UPCA.verifyCheckDigit("036000291452"));
        assertTrue(UPCA.verifySerialNo("036000291452"));
        // A wrong check digit and an 11-digit string are refused, each with one of the two
        // exception types.
        for (String bad : new String[] {"036000291453", "03600029145"}) {
            try {
                UPCA.verifySerialNo(bad);
                fail(bad);
            } catch (UPCAException | BadParameterException expected) {
            }
        }
        String serial = UPCA.generateSerialNo(2, "1700000000000".getBytes());
        assertEquals(12, serial.length());
        // Type 2 becomes the two-digit prefix 02 of a 12-digit serial.
        assertTrue(serial.startsWith("02"));
        assertTrue(UPCA.verifySerialNo(serial));
        // The initial event counter is the nine digits after the prefix, read as a long.
        assertEquals(Long.parseLong(serial.substring(2, 11)), UPCA.getInitialEventCounter(serial));
        // Seed bytes that differ in a single character give a different serial.
        assertNotEquals(serial, UPCA.generateSerialNo(2, "1700000000001".getBytes()));
        try {
            // A negative type is refused.
            UPCA.generateSerialNo(-1, new byte[1]);
            fail();
        } catch (BadParameterException expected) {
        }
    }
}
