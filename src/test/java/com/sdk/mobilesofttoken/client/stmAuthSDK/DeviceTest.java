/*
 * Exercises the Device class and its two factories: creation from activation codes, event and time
 * OTPs, challenge OTPs, saving under a PIN and reopening, a format with no version in front, and
 * refused input. Activation codes are built from a fixed body plus flag digits and a UPC-A check
 * digit. OtpConfig turns a code into the suite string a factory needs before createDevice. The
 * tests read package fields such as seed, counter, prefix and codeDigits directly and recompute
 * expected codes with both calculators: the otp2 one for counters and the otp one for time steps.
 * Time checks retry until a single 30-second step covers the whole comparison, so a step change
 * cannot split it.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpDeviceFactory;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpTokenFactory;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.OtpConfig;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.UpcaSerial;
import com.sdk.mobilesofttoken.crypto.TripleDesCipher;
import com.sdk.mobilesofttoken.crypto.params.IvParams;
import com.sdk.mobilesofttoken.crypto.params.KeyParams;
import com.selvetor.client.stmAuthSDK.encoders.Base64;
import com.selvetor.client.stmAuthSDK.util.UPCA;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The com.sdk engine's devices: creation, OTPs, signature OTPs, saving and opening. */
public class DeviceTest {

    // activation codes: body, flag digits (PIN/MODE, ALGO/OTPLEN, PBKD/RC/ENC), check digit
    public static String code(String flags) throws Exception {
        // The body 12345 plus three flag digits gives eight digits, followed by the check digit.
        return UPCA.addCheckDigit("12345" + flags);
    }

    public static String badCheckDigit(String code) {
        int last = code.length() - 1;
        // Adds one to the last digit modulo 10, so 7 becomes 8 and 9 becomes 0. The result
        // therefore always differs from the valid check digit.
        return code.substring(0, last) + (code.charAt(last) - '0' + 1) % 10;
    }

    /**
     * One serial, made once from a fixed salt, is shared by every test. A static initializer
     * cannot throw checked exceptions, so a failure is wrapped.
     */
    static final String SERIAL;
    static {
        try {
            SERIAL = UpcaSerial.makeSerialDefault("serial-salt".getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Device create(String activationCode) throws Exception {
        // The suite comes from the code's own flags, so the factory and createDevice see matching
        // settings.
        String suite = new OtpConfig(activationCode).decode();
        return new OtpDeviceFactory(suite, 10).createDevice(SERIAL, activationCode, "device-rnd", false);
    }

    static long step(Device d) {
        // Counts whole 30-second periods from the device's time start, not from the epoch.
        return (System.currentTimeMillis() - d.getTimeStart()) / 30000;
    }

    /** The TOTP (RFC 6238 calculator) of the device's key for a time step. */
    static String totp(Device d, long step) throws Exception {
        // Pads the step to 16 hex digits and passes the device key as hex along with its digit
        // count; step 5 becomes 0000000000000005.
        String moving = Long.toHexString(step);
        while (moving.length() < 16) moving = "0" + moving;
        return com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator.generateOtp(
                HexUtil.toHex(d.seed), moving, String.valueOf(d.codeDigits), "HmacSHA1");
    }

    @Test
    public void eventDeviceFromFactory() throws Exception {
        // Flags 010 give an event device in mode 0 whose counter starts at its time start value.
        Device d = create(code("010"));
        assertEquals(0, d.getMode());
        assertEquals(d.getTimeStart(), d.getCounter());
        // registration code: the hex prefix and the first two digits of the HOTP of the 20-byte key
        String rc = OtpCalculator.generateOtp(Arrays.copyOf(d.seed, 20), d.getTimeStart(), 6, false, 16);
        // Together with the equality below, the pattern shows the prefix is ten upper-case hex
        // characters.
        assertTrue(d.getSerialNumber().matches("[0-9A-F]{10}[0-9]{2}"));
        assertEquals(d.prefix + rc.substring(0, 2), d.getSerialNumber());

        long counter = d.getCounter();
        // On an event device, nextOtp uses the current counter and then adds one, so the next call
        // gives a different code.
        String otp = d.nextOtp();
        assertTrue(otp.matches("[0-9]{6}"));
        assertEquals(OtpCalculator.generateOtp(d.seed, counter, 6, false, 16), otp);
        assertEquals(counter + 1, d.getCounter());
        assertNotEquals(otp, d.nextOtp());
    }

    @Test
    public void timeDeviceFollowsTheClock() throws Exception {
        // Flags 050 give a time device in mode 1.
        Device d = create(code("050"));
        assertEquals(1, d.getMode());
        assertTrue(d.getSerialNumber().matches("[0-9A-F]{10}[0-9]{2}"));
        long counter = d.getCounter();
        long s;
        String otp;
        // If a step boundary falls between reading the step and making the code, the loop runs
        // again, so s and otp always belong to the same step.
        do {
            s = step(d);
            otp = d.nextOtp();
        } while (s != step(d));
        assertTrue(otp.matches("[0-9]{6}"));
        assertEquals(totp(d, s), otp);
        // A time device does not advance its counter when it makes a code.
        assertEquals(counter, d.getCounter());
    }

    @Test
    public void challengeOtpChangesWithTheChallenge() throws Exception {
        Device ev = create(code("010"));
        long counter = ev.getCounter();
        // A challenge OTP on an event device also uses up one counter value.
        String a = ev.nextChallengeOtp(new String[] { "1234", "5678" });
        assertEquals(counter + 1, ev.getCounter());
        // Setting the counter field back replays the same counter, so only the challenge differs
        // between the calls.
        ev.counter = counter;
        // 1234 with 5678 and 12345 with 678 give the same code, so the parts are joined with
        // nothing between them; changing one digit changes the code.
        assertEquals(a, ev.nextChallengeOtp(new String[] { "12345", "678" }));
        ev.counter = counter;
        String b = ev.nextChallengeOtp(new String[] { "1234", "5679" });
        assertTrue(a.matches("[0-9]{6}") && b.matches("[0-9]{6}"));
        assertNotEquals(a, b);

        Device tm = create(code("050"));
        String c, d, e;
        do {
            // The epoch step is used here only to detect that all three codes came from the same
            // period.
            long step = System.currentTimeMillis() / 30000;
            c = tm.nextChallengeOtp(new String[] { "PAY", "100" });
            d = tm.nextChallengeOtp(new String[] { "PAY", "101" });
            e = tm.nextChallengeOtp(new String[] { "PAY", "100" });
            if (step == System.currentTimeMillis() / 30000) break;
        } while (true);
        assertTrue(c.matches("[0-9]{6}"));
        // Within one period the same challenge repeats its code and a different amount changes it,
        // so for a time device no counter moves between calls.
        assertEquals(c, e);
        assertNotEquals(c, d);
    }

    @Test
    public void serializeThenDeserialize() throws Exception {
        String activationCode = code("010");
        String suite = new OtpConfig(activationCode).decode();
        Device d = create(activationCode);
        d.nextOtp();
        d.serialize("2468");
        byte[] saved = d.serialize("2468"); // a second save holds the token too

        Device opened = new Device();
        // deserialize answers 0 when it opens the data, 1 for a wrong PIN, and -1 when the suite
        // does not fit or the seed cannot be decrypted, as the later checks show.
        assertEquals(0, opened.deserialize(saved, "2468", suite));
        assertEquals(d.getCounter(), opened.getCounter());
        assertEquals(d.getPinData(), opened.getPinData());
        opened.nextOtp();
        byte[] again = opened.serialize("2468");

        Device reopened = new Device();
        assertEquals(0, reopened.deserialize(again, "2468", suite));
        assertEquals(opened.getCounter(), reopened.getCounter());
        // Equal counters and equal next codes show the key and counter survived a second round
        // trip.
        assertEquals(opened.nextOtp(), reopened.nextOtp());

        // saved, then a new PIN: the session key is cleared and the device saved under it
        reopened.serialize("2468");
        // After the clear, the save uses 1357: the old PIN then answers 1, the new one 0, and both
        // devices give the same next code.
        reopened.clearSessionKey();
        byte[] repinned = reopened.serialize("1357");
        Device third = new Device();
        assertEquals(1, third.deserialize(repinned, "2468", suite));
        third = new Device();
        assertEquals(0, third.deserialize(repinned, "1357", suite));
        assertEquals(reopened.nextOtp(), third.nextOtp());

        // The first saved bytes still open only with their own PIN, and answer -1 under a suite
        // string of a different shape.
        assertEquals(1, new Device().deserialize(saved, "0000", suite));
        assertEquals(-1, new Device().deserialize(saved, "2468", "ALGO-HOTP"));
    }

    @Test
    public void tokenFactoryAndCreate() throws Exception {
        String activationCode = code("010");
        // OtpTokenFactory builds the same kind of device: an event token's code is the otp2 HOTP
        // with truncation offset 16 at the counter before the call.
        Device t = new OtpTokenFactory(new OtpConfig(activationCode).decode(), 1)
                .createDevice(SERIAL, activationCode, "device-rnd", false);
        long counter = t.getCounter();
        String otp = t.nextOtp();
        assertEquals(OtpCalculator.generateOtp(t.seed, counter, 6, false, 16), otp);
        assertEquals(counter + 1, t.getCounter());
        try {
            // The previous-and-current pair is only for time tokens; an event token throws with
            // this message.
            t.getPreviousAndCurrentOtps();
            fail("event token");
        } catch (Exception e) {
            assertEquals("Event type token not supported.", e.getMessage());
        }
        // A suite string can also be given directly instead of being decoded from a code.
        Device timed = new OtpTokenFactory("ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0", 1)
                .createDevice(SERIAL, activationCode, "device-rnd", false);
        long s;
        do {
            s = step(timed);
            otp = timed.nextOtp();
        } while (s != step(timed));
        assertEquals(totp(timed, s), otp);

        // RFC 4226 key and counter 0
        byte[] key = "12345678901234567890".getBytes();
        // After the first argument come the key, digit count, time start, step in seconds, mode (0
        // event, 1 time) and hash name. With a start of 0 the counter begins at 0, so the first
        // two codes are the RFC 4226 values for counters 0 and 1.
        Device hotp = Device.create("0", key, 6, 0, 30, 0, "SHA1");
        assertEquals("755224", hotp.nextOtp());
        assertEquals("287082", hotp.nextOtp());

        Device totp = Device.create("0", key, 8, 0, 30, 1, "SHA1");
        String[] both;
        do {
            s = step(totp);
            otp = totp.nextOtp();
            // Gives the prior step's code and then the current one, taken inside the retry so both
            // refer to a fixed step.
            both = totp.getPreviousAndCurrentOtps();
        } while (s != step(totp));
        assertEquals(totp(totp, s), otp);
        assertEquals(otp, both[1]);
        assertEquals(totp(totp, s - 1), both[0]);

        // a 60-second step, 1:45 after its start: the previous OTP is step 0's
        Device slow = Device.create("0", key, 8, System.currentTimeMillis() - 105000, 60, 1, "SHA1");
        both = slow.getPreviousAndCurrentOtps();
        assertEquals(totp(slow, 0), both[0]);
        assertEquals(totp(slow, 1), both[1]);
    }

    /** A token in the format without a version in front (3DES-CBC seed under the PIN). */
    static byte[] versionless(String label, byte[] encryptedSeed) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Fifteen strings are written with writeUTF, each as a two-byte length followed by
        // modified UTF-8. The label slot carries the activation code, then come the serial, and
        // the encrypted seed follows in Base64.
        String[] fields = { "1700000000000", "1700000000000", "0", "1", "6", "30", "1", "5", label, SERIAL,
                "ABCDEF012345", "ABCDEF0123", new String(Base64.encode(encryptedSeed)),
                new String(Base64.encode("seed".getBytes())), "2.0.1.8" };
        for (String f : fields) out.writeUTF(f);
        return b.toByteArray();
    }

    @Test
    public void versionlessTokens() throws Exception {
        String activationCode = code("011"); // PBKD-1
        String suite = new OtpConfig(activationCode).decode();
        byte[] seed = "12345678901234567890".getBytes();
        // The key is the PBKDF2 of the PIN, salted with the serial over 50 iterations and cut to
        // 24 bytes for triple DES; its first 8 bytes serve as the IV.
        byte[] key = Arrays.copyOf(new Pbkdf2("2468".getBytes(), SERIAL.getBytes(), 50).deriveKey(24), 24);
        TripleDesCipher cipher = new TripleDesCipher();
        cipher.init("1.2.840.113549.3.7", new IvParams(new KeyParams(key), Arrays.copyOf(key, 8)));
        cipher.update(seed, 0, seed.length);
        byte[] saved = versionless(activationCode, cipher.getOutput());
        Device d = new Device();
        assertEquals(0, d.deserialize(saved, "2468", suite));
        assertArrayEquals(seed, d.seed);

        // a wrong PIN opens it pending; with a token of the current format opened meanwhile, it is saved as it was
        Device pending = new Device();
        // In the current format a wrong PIN answers 1, but for this format it answers 0.
        assertEquals(0, pending.deserialize(saved, "0000", suite));
        // This fresh device is opened only for its effect on shared state and is then dropped.
        new Device().deserialize(create(code("010")).serialize("2468"), "2468", new OtpConfig(code("010")).decode());
        assertArrayEquals(saved, pending.serialize("0000"));
        // Two saves in a row both equal the input bytes, so the first save does not alter what the
        // second writes.
        assertArrayEquals(saved, pending.serialize("0000"));

        // a seed that is not whole cipher blocks does not open
        byte[] cut = versionless(activationCode, Arrays.copyOf(cipher.getOutput(), 20));
        // 20 bytes is not a multiple of the 8-byte block, so decryption fails and deserialize
        // answers -1.
        assertEquals(-1, new Device().deserialize(cut, "2468", suite));
    }

    @Test
    public void factoriesRefuseBadInput() throws Exception {
        String activationCode = code("010");
        String suite = new OtpConfig(activationCode).decode();
        // Each bad suite is refused in the factory constructor, before any device exists.
        // TIMESTEP-60 is refused here even though Device.create accepts a 60-second step.
        String[] bad = { "ALGO-HOTP:PIN-0:SHA-256:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:RC-OFF",
                "ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:TIMESTEP-60",
                "ALGO-HOTP:PIN-0:SHA-1:OTPLEN-7:MODE-1:ENC-3DES:PBKD-0:RC-OFF", "" };
        String[] why = { "SHA-256 IS NOT SUPPORTED IN THIS VERSION.", "TIMESTEP-60 seconds IS NOT SUPPORTED IN THIS VERSION.",
                "Expected --- OTPLEN-{4|6|8|10}", null };
        for (int i = 0; i < bad.length; i++) {
            try {
                new OtpDeviceFactory(bad[i], 10);
                fail(bad[i]);
            } catch (Exception e) {
                // A null reason only requires that some exception is thrown; the empty suite's
                // message is not compared.
                if (why[i] != null) assertEquals(why[i], e.getMessage());
            }
        }
        // createDevice must refuse an empty random input, a serial other than the shared one, and
        // a code with a wrong check digit, each with ConfigException.
        String[][] create = { { SERIAL, activationCode, "" }, { "123456789010", activationCode, "rnd" },
                { SERIAL, badCheckDigit(activationCode), "rnd" } };
        for (String[] c : create) {
            try {
                new OtpDeviceFactory(suite, 10).createDevice(c[0], c[1], c[2], false);
                // fail throws AssertionError, which the ConfigException catch does not take, so a
                // device made from bad input fails the test.
                fail(Arrays.toString(c));
            } catch (com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException e) {
                // refused
            }
        }
    }
}
