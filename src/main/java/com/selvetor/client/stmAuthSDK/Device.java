/*
 * Models a one-time-password token that holds a secret seed, counters and suite settings, and
 * produces event-based (HOTP) codes, time-based codes and OCRA challenge-response and signature
 * codes from that seed. The state round-trips through byte arrays made of DataOutputStream UTF
 * fields. Two layouts exist, and readers tell them apart by whether the first field contains a
 * dot. PIN-protected saves encrypt the seed with a 3DES key derived by PBKDF2 from the PIN and
 * serial number. They also encrypt the PIN under a key derived from an OCRA unlock code, which
 * unlockDevice reverses. Several statics are shared by every instance: legacyMode, hexRadix,
 * rcDisplaySuppressed and the iteration count in Constants.
 */
package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.encoders.Base64;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.LogicalException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;
import com.selvetor.client.stmAuthSDK.util.ActivationCodeParser;
import com.selvetor.client.stmAuthSDK.util.UPCA;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

import com.sdk.mobilesofttoken.client.stmAuthSDK.otp.OtpCalculator;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.crypto.TripleDesCipher;
import com.sdk.mobilesofttoken.crypto.engines.BlockCipher;
import com.sdk.mobilesofttoken.crypto.params.KeyParams;
import com.sdk.mobilesofttoken.crypto.params.IvParams;
import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import unnamed.DigestRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.ocra.OcraCalculator;

public class Device {
    /**
     * Set by resurrect and unlockDevice, true when the first stored field contains a dot. It
     * selects plain block decryption over TripleDesCipher, and it makes persist(pin) write the
     * dotted layout even when persistState is 1.
     */
    private boolean newFormat = false;
    /**
     * Static, so every Device shares it; it is passed straight to the otp2 OtpCalculator in
     * generateOTP, and the no-argument constructor resets it to false for all instances.
     */
    protected static boolean legacyMode = false;
    /**
     * Static radix handed to the otp2 OtpCalculator alongside legacyMode; the no-argument
     * constructor resets it to 16 for every instance.
     */
    protected static int hexRadix = 16;
    /**
     * Static flag read by loadSuiteSettings to force rcDisplayMode to 0. It is written by the full
     * constructor and by getVersionNumber, so either call changes the outcome of later suite loads
     * on any instance.
     */
    protected static boolean rcDisplaySuppressed = false;
    /**
     * Milliseconds since the epoch. Its last eight decimal digits form the unlock challenge, so
     * changing it, as unlockDevice does, changes the unlock code that the next persist(pin)
     * derives.
     */
    protected long createdTime;
    protected long lastUsedTime;
    protected int tokenType;
    protected int hashBits;
    protected int codeDigits;
    /**
     * Step length in seconds. Only 30 and 60 add a unit to the OCRA time suite, and it is a
     * divisor in every time path, so 0 throws ArithmeticException there.
     */
    protected int timeStep;
    /**
     * Starting counter; in time mode generateTotp also adds it to the current milliseconds as an
     * offset before dividing by the step.
     */
    protected long initialEventCount;
    /**
     * Moving counter for event mode; generateOTP and both OCRA generators advance it by one after
     * each successful code.
     */
    protected long eventCount;
    protected String serialNumber;
    protected String registrationCode;
    protected String registrationPrefix;
    protected String version;
    protected int otpDisplayDuration;
    /**
     * 1 means the registration code is stored in the dotted layout and is read back; any other
     * value omits that field.
     */
    protected int rcDisplayMode;
    protected int suiteMode;
    protected int pinType;
    /**
     * 0 means the dotted layout carries two extra fields, an encrypted key and a PIN hash.
     * unlockDevice returns -1 when it is 1.
     */
    protected int pinMode;
    /**
     * Shared secret; it is hex-encoded for the OCRA paths and passed raw to the otp2 HOTP
     * calculator.
     */
    protected byte[] seed;
    protected String activationCode;
    /**
     * Encrypted seed bytes as written to storage. A null value makes persist(pin) re-encrypt the
     * seed under the given PIN; a non-null value is written as it is, without re-encrypting.
     */
    protected byte[] derivedKey;
    /**
     * Encrypted key field read from storage; unlockDevice decrypts it with the caller's string,
     * and persist(pin) reuses it for the undotted layout when persistState is 1.
     */
    protected byte[] encryptedKey;
    /**
     * SHA-1 digest of the PIN bytes, compared by resurrect(data, pin, suite) before any key
     * derivation.
     */
    protected byte[] pinHash;
    /**
     * 1 after the lenient path of resurrect(data, pin, suite) could not decrypt the seed;
     * persist(pin) then writes the stored ciphertext back instead of encrypting a new one.
     */
    protected int persistState;

    /**
     * Empty device meant to be filled by resurrect or unlockDevice. Writing the static hexRadix
     * and legacyMode here affects every other instance as well.
     */
    public Device() {
        hexRadix = 16;
        legacyMode = false;
        persistState = 0;
        derivedKey = null;
    }

    /**
     * Same as the full constructor with the registration-code display left enabled.
     */
    public Device(int tokenType, byte[] seed, int codeDigits, int hashBits, String activationCode,
            String serialNumber, String registrationPrefix, long initialEventCount, int timeStep, String version)
            throws BadParameterException, SystemErrorException {
        this(tokenType, seed, codeDigits, hashBits, activationCode, serialNumber, registrationPrefix,
                initialEventCount, timeStep, version, false);
    }

    /**
     * Builds a new token from provisioning data. It generates one event OTP to form the
     * registration code and then parses the activation code for the suite settings.
     */
    public Device(int tokenType, byte[] seed, int codeDigits, int hashBits, String activationCode,
            String serialNumber, String registrationPrefix, long initialEventCount, int timeStep, String version,
            boolean rcDisplayDisable) throws BadParameterException, SystemErrorException {
        // Creation time feeds getUnlockChallenge, so it must be set before any persist(pin).
        this.createdTime = new Date().getTime();
        this.seed = seed;
        this.codeDigits = codeDigits;
        this.hashBits = hashBits;
        this.serialNumber = serialNumber;
        this.registrationPrefix = registrationPrefix;
        this.initialEventCount = initialEventCount;
        this.eventCount = initialEventCount;
        this.timeStep = timeStep;
        this.version = version;
        this.activationCode = activationCode;
        this.persistState = 0;
        this.derivedKey = null;
        // The registration code is built from an event-mode OTP
        this.tokenType = 0;
        // Must be set before loadSuiteSettings runs below, because that method reads it to decide
        // rcDisplayMode.
        rcDisplaySuppressed = rcDisplayDisable;
        // generateOTP runs in event mode here, uses the seed at initialEventCount and increments
        // eventCount, so a new device starts at initialEventCount + 1 with lastUsedTime set. For
        // example, prefix "AB" and OTP "483920" give "AB48". The OTP needs at least two characters
        // or substring throws.
        String otpPrefix = generateOTP().substring(0, 2);
        this.registrationCode = registrationPrefix + otpPrefix;
        this.registrationCode = this.registrationCode.toUpperCase();
        // Restores the requested mode only after the registration OTP is taken, because
        // generateOTP dispatches on tokenType.
        this.tokenType = tokenType;
        // Runs last because it resets rcDisplayMode, suiteMode, pinType, pinMode and
        // otpDisplayDuration to defaults before applying the suite.
        loadSuiteSettings(activationCode);
    }

    /**
     * Wraps UPCA.generateSerialNo with two fixed code arguments and turns either checked exception
     * into a null result, so callers must test for null.
     */
    public static String generateSerialNumber(int number, byte[] data) {
        try {
            return UPCA.generateSerialNo(number, data, "04", "01");
        } catch (BadParameterException | LogicalException e) {
            return null;
        }
    }

    /**
     * Restores state and the seed from stored bytes, checking the PIN. Returns 0 on success, 1 on
     * a wrong PIN or failed decryption, and -1 when the suite string cannot be parsed or the
     * cipher will not initialise. Malformed numeric fields and stream errors surface as
     * IOException.
     */
    public int resurrect(byte[] data, String pin, String suite) throws IOException {
        int acPinType;
        try {
            acPinType = ActivationCodeParser.getPinType(suite);
        } catch (BadParameterException pe) {
            return -1;
        }
        int lenientMode;
        // Lenient mode applies when the suite's PIN type is 1. It turns a failed old-layout
        // decryption into success with a random seed instead of returning 1.
        if(1 == acPinType) {
            lenientMode = 1;
        } else {
            lenientMode = 0;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {

            // In the dotted layout this first field is the version string; in the undotted layout
            // it is the creation timestamp, which is why it is parsed as a long there.
            version = dis.readUTF();

            byte[] decodedDerivedkey;
            // Undotted layout order: created, last used, type, hash bits, digits, step, initial
            // count, count, activation code, serial, registration code, prefix, encrypted seed,
            // encrypted key, version.
            if(version.indexOf(".") == -1) {// not found means old format
                newFormat = false;
                createdTime = Long.parseLong(version);
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                this.activationCode = dis.readUTF();
                serialNumber = dis.readUTF();
                registrationCode = dis.readUTF();
                registrationPrefix = dis.readUTF();
                decodedDerivedkey = Base64.decode(dis.readUTF());
                encryptedKey = Base64.decode(dis.readUTF());
                // The trailing field of the undotted layout replaces the timestamp text that was
                // read into version first.
                version = dis.readUTF();
                // The undotted layout stores no suite fields, so they are rebuilt from the
                // activation code just read.
                loadSuiteSettings(this.activationCode);
            } else {
                newFormat = true;
                createdTime = Long.parseLong(dis.readUTF());
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                serialNumber = dis.readUTF();
                otpDisplayDuration = Integer.parseInt(dis.readUTF());
                rcDisplayMode = Integer.parseInt(dis.readUTF());
                // The field exists only when persist wrote it; reading it under any other
                // rcDisplayMode would shift every later field.
                if(rcDisplayMode == 1) {
                    registrationCode = dis.readUTF();
                }
                // The ciphertext is also kept in derivedKey, so a later persist(pin) writes it
                // back unchanged instead of encrypting the seed again.
                decodedDerivedkey = Base64.decode(dis.readUTF());
                derivedKey = new byte[decodedDerivedkey.length];
                System.arraycopy(decodedDerivedkey, 0, derivedKey, 0, decodedDerivedkey.length);
                pinMode = Integer.parseInt(dis.readUTF());
                // Two extra fields follow only for pinMode 0, mirroring persist(pin).
                if(pinMode == 0) {
                    encryptedKey = Base64.decode(dis.readUTF());
                    pinHash = Base64.decode(dis.readUTF());
                }
                suiteMode = Integer.parseInt(dis.readUTF());
                pinType = Integer.parseInt(dis.readUTF());
            }
            dis.close();

            Pbkdf2 k2;
            if(newFormat) {
                if(pinMode == 0) {
                    Sha1Digest hash = new Sha1Digest();
                    hash.update(pin.getBytes(), 0, pin.getBytes().length);
                    byte[] computedPinHash = hash.digest();

                    // Only dotted data with pinMode 0 is checked against the stored SHA-1 of the
                    // PIN; a mismatch returns 1 before any key derivation, and other pin modes
                    // skip the check.
                    if(!bytesEqual(computedPinHash, pinHash)) {
                        return 1;
                    }
                }

                String computedSerialNumber;
                // A 16-character serial is reduced to 12 characters by appendCheckDigit and used
                // as the PBKDF2 salt; any other length is used as it is.
                if(this.serialNumber.length() == 16) {
                    computedSerialNumber = appendCheckDigit(serialNumber);
                } else {
                    computedSerialNumber = serialNumber;
                }

                // The first salt digit picks the iteration count: 0 gives 1000, 1 gives 500, 2
                // gives 50, and 3 to 9 fall back to 1000. A non-digit makes parseInt throw, which
                // becomes IOException below.
                int serialSec = Integer.parseInt(computedSerialNumber.substring(0, 1));
                if(serialSec < 0 || serialSec > 2) {
                    serialSec = 0;
                }
                if(serialSec == 0) {
                    Constants.m_iIterationCount = 1000;
                } else if(serialSec == 1) {
                    Constants.m_iIterationCount = 500;
                } else if(serialSec == 2) {
                    Constants.m_iIterationCount = 50;
                }

                k2 = new Pbkdf2(pin.getBytes(), computedSerialNumber.getBytes(), Constants.m_iIterationCount);
                // Constants.m_iIterationCount is a shared static, so it is set just before the
                // Pbkdf2 is built and put back to 5000 right after; other code sees only 5000.
                Constants.m_iIterationCount = 5000;
            } else {
                String computedSerialNumber;
                computedSerialNumber = this.getSerialNumber();
                // The undotted layout salts with the stored serial as it is, at a fixed 50
                // iterations.
                k2 = new Pbkdf2(pin.getBytes(), computedSerialNumber.getBytes(), 50);
            }
            // 24 bytes make a three-key 3DES key; the IV below reuses its first 8 bytes.
            byte[] k2deriveKey = k2.deriveKey(24);

            byte[] userDerivedKey = new byte[24];
            System.arraycopy(k2deriveKey, 0, userDerivedKey, 0, userDerivedKey.length);

            byte[] iv = new byte[8];
            System.arraycopy(userDerivedKey, 0, iv, 0, iv.length);

            KeyParams k3 = new KeyParams(userDerivedKey);

            // Dotted data is decrypted eight bytes at a time, with each block independent of the
            // others. The first 20 of the 24 plaintext bytes become the seed, dropping the 4
            // padding bytes that persist(pin) appended.
            if(newFormat) {
                // The new layout keeps the seed as three raw 3DES blocks
                BlockCipher blockCipher = new BlockCipher();
                blockCipher.init(false, k3);
                byte[] decryptedInitialKey = new byte[24];
                byte[] ptext = new byte[8];
                for(int i = 0; i < 3; i++) {
                    blockCipher.processBlock(decodedDerivedkey, i * 8, ptext, 0);
                    System.arraycopy(ptext, 0, decryptedInitialKey, i * 8, 8);
                }

                byte[] retVal1 = new byte[20];
                System.arraycopy(decryptedInitialKey, 0, retVal1, 0, retVal1.length);

                seed = new byte[20];
                System.arraycopy(retVal1, 0, seed, 0, retVal1.length);
                return 0;
            }

            // The undotted layout is decrypted with TripleDesCipher in IV mode, using the
            // algorithm identifier string that persist(pin) and unlockDevice also use.
            IvParams params = new IvParams(k3, iv);

            TripleDesCipher cipher = new TripleDesCipher();
            if (!cipher.init("1.2.840.113549.3.7", params)) {
                return -1;
            }

            boolean retB;
            try {
                // An exception here ends the call at once: 0 in lenient mode with the seed
                // untouched, 1 otherwise.
                retB = cipher.process(decodedDerivedkey, 0, decodedDerivedkey.length);
            } catch (Exception excep) {
                return lenientMode != 0 ? 0 : 1;
            }
            // In lenient mode a failed decryption still succeeds. The ciphertext is kept in
            // derivedKey with persistState 1 so that persist(pin) rewrites it, and the seed
            // becomes 24 random bytes from DigestRandom.
            if (lenientMode != 0 && !retB) {
                this.persistState = 1;
                this.derivedKey = new byte[decodedDerivedkey.length];
                System.arraycopy(decodedDerivedkey, 0, this.derivedKey, 0, decodedDerivedkey.length);
                this.seed = new byte[24];
                DigestRandom dr = new DigestRandom();
                dr.fillBytes(this.seed);
                return 0;
            }
            if (lenientMode == 0 && !retB) {
                return 1;
            }
            // Decryption succeeded, so the cipher output becomes the seed.
            this.seed = cipher.getOutput();
            return 0;
        } catch (NumberFormatException nfe) {
            throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
        } catch (IOException ioe) {
            throw new IOException("Error in reviving Persistence object. Exception: [" + ioe.getMessage() + "]");
        }
    }

    /**
     * Restores state without a PIN. In the dotted layout the seed field is taken as plain Base64,
     * which is the form persist() writes.
     */
    public void resurrect(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {

            version = dis.readUTF();

            // Same dotted field order as the PIN-checking overload, but nothing is decrypted.
            if(version.indexOf(".") >= 0) {
                newFormat = true;
                createdTime = Long.parseLong(dis.readUTF());
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                serialNumber = dis.readUTF();
                otpDisplayDuration = Integer.parseInt(dis.readUTF());
                rcDisplayMode = Integer.parseInt(dis.readUTF());
                if(rcDisplayMode == 1) {
                    registrationCode = dis.readUTF();
                }
                seed = Base64.decode(dis.readUTF());
                pinMode = Integer.parseInt(dis.readUTF());
                if(pinMode == 0) {
                    // The two pinMode 0 fields are read and discarded only to move the stream past
                    // them.
                    Base64.decode(dis.readUTF());
                    Base64.decode(dis.readUTF());
                }
                suiteMode = Integer.parseInt(dis.readUTF());
                pinType = Integer.parseInt(dis.readUTF());

            } else {
                newFormat = false;
                createdTime = Long.parseLong(version);
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                activationCode = dis.readUTF();
                serialNumber = dis.readUTF();
                registrationCode = dis.readUTF();
                registrationPrefix = dis.readUTF();
                seed = Base64.decode(dis.readUTF());
                // The encrypted-key field of the undotted layout is skipped the same way.
                Base64.decode(dis.readUTF());
                version = dis.readUTF();
                loadSuiteSettings(activationCode);
            }
            dis.close();
        } catch (NumberFormatException nfe) {
            throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
        } catch (IOException ioe) {
            throw new IOException("Error in reviving Persistence object. Exception: [" + ioe.getMessage() + "]");
        }
    }

    /**
     * Recovers the seed from stored bytes using an unlock string. The first decryption reverses
     * what persist(pin) did to the PIN under a key from the unlock code, and the recovered bytes
     * then derive the key that decrypts the seed. Returns 0 on success, 1 on a decryption failure
     * and -1 on a pin mode or cipher set-up problem.
     */
    public int unlockDevice(byte[] data, String pin) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        byte encryptedSeed[];
        try {

            version = dis.readUTF();

            if(version.indexOf(".") == -1) {// not found means old format
                newFormat = false;
                createdTime = Long.parseLong(version);
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                this.activationCode = dis.readUTF();
                serialNumber = dis.readUTF();
                registrationCode = dis.readUTF();
                registrationPrefix = dis.readUTF();
                encryptedSeed = Base64.decode(dis.readUTF());
                encryptedKey = Base64.decode(dis.readUTF());
                // Unlike resurrect, the trailing version field of the undotted layout is not read;
                // version is set to the constant that persist writes.
                version = "2.0.1.5";
                loadSuiteSettings(this.activationCode);
            } else {
                newFormat = true;
                createdTime = Long.parseLong(dis.readUTF());
                lastUsedTime = Long.parseLong(dis.readUTF());
                tokenType = Integer.parseInt(dis.readUTF());
                hashBits = Integer.parseInt(dis.readUTF());
                codeDigits = Integer.parseInt(dis.readUTF());
                timeStep = Integer.parseInt(dis.readUTF());
                initialEventCount = Long.parseLong(dis.readUTF());
                eventCount = Long.parseLong(dis.readUTF());
                this.serialNumber = dis.readUTF();
                otpDisplayDuration = Integer.parseInt(dis.readUTF());
                rcDisplayMode = Integer.parseInt(dis.readUTF());
                if(rcDisplayMode == 1)
                    registrationCode = dis.readUTF();
                encryptedSeed = Base64.decode(dis.readUTF());
                pinMode = Integer.parseInt(dis.readUTF());
                if(pinMode == 0) {
                    encryptedKey = Base64.decode(dis.readUTF());
                    // The stored PIN hash is read only to keep the stream position and is not
                    // checked.
                    dis.readUTF();
                }
                suiteMode = Integer.parseInt(dis.readUTF());
                pinType = Integer.parseInt(dis.readUTF());
            }
            dis.close();
        } catch (NumberFormatException nfe) {
            throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
        } catch (IOException ioe) {
            throw new IOException("Error in reviving Persistence object. Exception: [" + ioe.getMessage() + "]");
        }

        // Pin mode 1 stores no encrypted key, so nothing can be unlocked.
        if(pinMode == 1) {
            return -1;
        }

        String computedSerialNumber;
        Pbkdf2 k2;
        // Defaults to 50 for the undotted layout; both PBKDF2 steps below use the same count.
        int iterations = 50;
        if(newFormat) {
            if(this.serialNumber.length() == 16) {
                computedSerialNumber = appendCheckDigit(this.serialNumber);
            } else {
                computedSerialNumber = this.serialNumber;
            }

            int serialSec = Integer.parseInt(computedSerialNumber.substring(0, 1));
            if(serialSec < 0 || serialSec > 2) {
                serialSec = 0;
            }
            if(serialSec == 0) {
                Constants.m_iIterationCount = 1000;
            } else if(serialSec == 1) {
                Constants.m_iIterationCount = 500;
            } else if(serialSec == 2) {
                Constants.m_iIterationCount = 50;
            }

            iterations = Constants.m_iIterationCount;
            // The same salt and iteration choice that persist(pin) uses when it encrypts the PIN
            // under the unlock code, so the same unlock code gives the same key.
            k2 = new Pbkdf2(pin.getBytes(), computedSerialNumber.getBytes(), Constants.m_iIterationCount);
            Constants.m_iIterationCount = 5000;
        } else {
            computedSerialNumber = this.getSerialNumber();
            k2 = new Pbkdf2(pin.getBytes(), computedSerialNumber.getBytes(), 50);
        }

        byte[] k2deriveKey = k2.deriveKey(24);

        byte[] userDerivedKey1 = new byte[24];
        System.arraycopy(k2deriveKey, 0, userDerivedKey1, 0, userDerivedKey1.length);

        byte[] iv2 = new byte[8];
        System.arraycopy(userDerivedKey1, 0, iv2, 0, iv2.length);

        KeyParams k3 = new KeyParams(userDerivedKey1);

        IvParams params = new IvParams(k3, iv2);

        TripleDesCipher cipher = new TripleDesCipher();
        if(!cipher.init("1.2.840.113549.3.7", params)) {
            return -1;
        }

        boolean retVal;
        try {
            // Any exception or false result from the cipher means the string did not match, and
            // the method returns 1.
            retVal = cipher.process(encryptedKey, 0, encryptedKey.length);
        } catch (Exception e) {
            return 1;
        }
        if(retVal != true) {
            return 1;
        }

        // For data written by persist(pin) this is the PIN's bytes, which then act as the password
        // for the seed key.
        byte[] decryptedInitialKey = cipher.getOutput();

        // Mirrors persist(pin), which encrypts the seed under a PBKDF2 key from the PIN and the
        // same salt.
        Pbkdf2 k4 = new Pbkdf2(decryptedInitialKey, computedSerialNumber.getBytes(), iterations);
        byte[] k4deriveKey = k4.deriveKey(24);

        byte[] userDerivedKey2 = new byte[24];
        System.arraycopy(k4deriveKey, 0, userDerivedKey2, 0, userDerivedKey2.length);

        byte[] iv22 = new byte[8];
        System.arraycopy(userDerivedKey2, 0, iv22, 0, iv22.length);

        KeyParams k32 = new KeyParams(userDerivedKey2);

        IvParams params3 = new IvParams(k32, iv22);

        byte[] decryptedSeed = new byte[24];
        // Dotted data is decrypted block by block straight into decryptedSeed, matching the
        // block-by-block encryption in persist(pin).
        if(newFormat) {
            // The new layout keeps the seed as three raw 3DES blocks
            BlockCipher blockCipher = new BlockCipher();
            blockCipher.init(false, k32);
            for(int i = 0; i < 3; i++) {
                blockCipher.processBlock(encryptedSeed, i * 8, decryptedSeed, i * 8);
            }
        } else {
            TripleDesCipher cipher2 = new TripleDesCipher();
            if(!cipher2.init("1.2.840.113549.3.7", params3)) {
                return -1;
            }

            boolean retVal3;
            try {
                retVal3 = cipher2.process(encryptedSeed, 0, encryptedSeed.length);
            } catch (Exception e) {
                return 1;
            }
            if(retVal3 != true) {
                return 1;
            }

            decryptedSeed = cipher2.getOutput();
        }
        // The undotted seed is kept whole; the dotted one loses its last 4 bytes, for example 24
        // bytes become a 20-byte seed.
        if(!newFormat) {
            this.seed = decryptedSeed;
        } else {
            // The new layout appends 4 random bytes to the seed
            this.seed = new byte[decryptedSeed.length - 4];
            System.arraycopy(decryptedSeed, 0, this.seed, 0, this.seed.length);
        }

        // The creation time is reset to now, so the next unlock challenge and unlock code differ
        // from the ones just used.
        this.createdTime = new Date().getTime();
        return 0;
    }

    /**
     * Checks a challenge response: returns 0 on a match and -1 when none is found. Every
     * exception, including the null-parameter ones, is rethrown as SystemErrorException.
     */
    public int verifyCROTP(String value, String otp)
            throws BadParameterException, SystemErrorException {

        if(this.tokenType == 0) { // Event Mode
            try {
                if(value == null) {
                    throw new BadParameterException("OTP parameter is NULL");
                }
                if(otp == null) {
                    throw new BadParameterException("OTP parameter is NULL");
                }
                // The original counter is restored when no match is found or generation returns
                // null.
                long presync = this.eventCount;
                // Tries 100 counters from presync - 1 up to presync + 98. Each
                // generateOcraChallenge call advances eventCount, but the next pass overwrites it.
                for(long i = 0; i < 100; i++) {
                    this.eventCount = presync + i - 1;
                    String t = generateOcraChallenge(value);
                    if(t == null) {
                        this.eventCount = presync;
                        throw new SystemErrorException(
                                "HOTP OCRA generation algorithm returned null");
                    }
                    // On a match eventCount stays one past the matching counter; for example,
                    // presync 10 matching at i = 3 (counter 12) leaves 13.
                    if(t.compareTo(otp) == 0) {
                        return 0;
                    }
                }
                this.eventCount = presync;
                return -1;
            } catch (Exception e) {
                throw new SystemErrorException("TOTP Algorithm");
            }
        } else if(this.tokenType == 1) { // Time Mode
            try {
                // Time mode wraps the single challenge in an array and checks a window of steps.
                return verifyTimeOtp(new String[]{value}, otp);
            } catch (Exception e) {
                throw new SystemErrorException("TOTP Algorithm");
            }
        } else {
            throw new BadParameterException("Token Mode: ["
                    + this.tokenType
                    + "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
    }

    /**
     * Verifies a time-based OCRA code over the concatenated challenge parts, returning 0 on a
     * match within the window and -1 otherwise.
     */
    private int verifyTimeOtp(String[] value, String otp)
            throws BadParameterException, SystemErrorException {

        TimeZone thisTimeZone = TimeZone.getDefault();
        thisTimeZone.useDaylightTime();

        if(otp == null) {
            throw new BadParameterException("OTP parameter is NULL");
        }

        String q = "";
        for(int i = 0; i < value.length; i++) {
            q = q + value[i];
        }

        // QALength
        String qaLength = "";
        // Pads the question length to two digits, so 8 becomes "08"; lengths of 100 or more give
        // three digits.
        if(q.length() < 10) {
            qaLength = "0" + q.length();
        } else {
            qaLength = "" + q.length();
        }

        // For example, 6 digits, a question of length 8 and a 30-second step give
        // "OCRA-1:HOTP-SHA1-6:QA08-T30S". Other step values leave "-T" with no unit.
        String ocraSuite = "OCRA-1:HOTP-SHA1-" + codeDigits;
        ocraSuite += ":QA" + qaLength;
        ocraSuite += "-T";
        if(this.timeStep == 60) {
            ocraSuite += "1M";
        } else if(this.timeStep == 30) {
            ocraSuite += "30S";
        }

        // Counter, password and session fields are hex of an empty array, so only the key, the
        // question and the time vary.
        String key = HexUtil.toHex(this.seed); // shared secret
        String counter = HexUtil.toHex("".getBytes());
        String password = HexUtil.toHex("".getBytes());
        String sessionIw = HexUtil.toHex("".getBytes());

        // Whole time steps since the epoch; for example, 90 seconds with a 30-second step gives 3.
        long timeCounter = System.currentTimeMillis() / 1000 / timeStep;

        // checks up to 119 time steps ahead of and behind the current one
        for(int loopcount = 0; loopcount < 120; loopcount++) {
            // The time values are lowercase hex from BigInteger without padding; at loopcount 0
            // both directions test the same step.
            String plusTimerVal = new BigInteger(String.valueOf(timeCounter + loopcount)).toString(16);
            String subTimerVal = new BigInteger(String.valueOf(timeCounter - loopcount)).toString(16);

            String sharedTimePlus;
            String sharedTimeSub;
            try {
                sharedTimePlus = OcraCalculator.generate(ocraSuite, key, counter, q,
                        password, sessionIw, plusTimerVal);
                sharedTimeSub = OcraCalculator.generate(ocraSuite, key, counter, q, password,
                        sessionIw, subTimerVal);
            } catch (Exception e) {
                throw new SystemErrorException(
                        "OCRA One-Time Password generation algorithm returned null");
            }
            // A null from either side ends the check with an exception instead of skipping that
            // step.
            if(sharedTimePlus != null && sharedTimeSub != null) {
                if(sharedTimePlus.compareTo(otp) == 0) {
                    return 0;
                }
                if(sharedTimeSub.compareTo(otp) == 0) {
                    return 0;
                }
            } else {
                throw new SystemErrorException(
                        "OCRA One-Time Password generation algorithm returned null");
            }
        }
        return -1;
    }

    /**
     * Produces a challenge response. In event mode it advances eventCount; in time mode it returns
     * null when the OCRA generator throws.
     */
    public String generateCROTP(String value)
            throws BadParameterException, SystemErrorException {
        // The last-used time is updated even when the mode is unknown and the call throws.
        this.lastUsedTime = new Date().getTime();
        if(this.tokenType == 0) { // Event Mode
            return generateOcraChallenge(value);
        } else if(this.tokenType == 1) {
            return generateTimeSignature(new String[]{value});
        } else {
            throw new BadParameterException("Token Mode: ["
                    + this.tokenType
                    + "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
    }

    /**
     * Produces the next code. Event mode uses the otp2 calculator with the static legacyMode and
     * hexRadix and advances eventCount only after a non-null result. Time mode wraps any failure
     * as SystemErrorException.
     */
    public String generateOTP() throws BadParameterException,
            SystemErrorException {
        this.lastUsedTime = new Date().getTime();
        if(this.tokenType == 0) { // Event Mode
            String o = com.sdk.mobilesofttoken.client.stmAuthSDK.otp2.OtpCalculator.generateOtp(this.seed, eventCount, this.codeDigits,
                    legacyMode, hexRadix);
            if(o == null) {
                throw new SystemErrorException(
                        "HOTP One-Time Password generation algorithm returned null");
            }
            eventCount++;
            return o;
        } else if(this.tokenType == 1) { // Time Mode
            try {
                return generateTotp();
            } catch (Exception e) {
                throw new SystemErrorException("TOTP Algorithm");
            }
        } else {
            throw new BadParameterException("Token Mode: ["
                    + this.tokenType
                    + "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
    }

    /**
     * Signs the given data fields. Event mode concatenates them into one OCRA question and
     * advances eventCount; time mode builds a time-based OCRA value over the same concatenation.
     */
    public String generateSIGOTP(String[] data)
            throws BadParameterException, SystemErrorException {
        this.lastUsedTime = new Date().getTime();
        if(this.tokenType == 0) {
            return generateOcraSignature(data);

        } else if(this.tokenType == 1) {
            return generateTimeSignature(data);
        } else {
            throw new BadParameterException("Token Mode: ["
                    + this.tokenType
                    + "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
    }

    /**
     * Event mode has no clock and returns an empty string. Time mode returns the count described
     * inside, so for example 10 seconds past the reference time gives "20".
     */
    public String getClock() {
        if(this.tokenType == 0) {
            return "";
        }
        // half-second ticks since a fixed reference time
        return String.valueOf((System.currentTimeMillis() / 1000L - 788893200L) * 2L);
    }

    public long getCreatedDate() {
        return this.createdTime;
    }

    public long getEC() {
        return this.eventCount;
    }

    public long getIEC() {
        return this.initialEventCount;
    }

    public long getLastUsedDate() {
        return this.lastUsedTime;
    }

    public int getOTPDisplayDuration() {
        return otpDisplayDuration;
    }

    public int getPinMode() {
        return pinMode;
    }

    public int getPinType() {
        return pinType;
    }

    public int getRCDisplayMode() {
        return rcDisplayMode;
    }

    public String getRegistrationCode() {
        return this.registrationCode;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Maps the suite flags from the activation code: challenge-response only gives 1, signature
     * only gives 2, both give 3, and neither or a parse failure gives 0. Unlike getPinType, it
     * parses activationCode on every call instead of reading a stored field.
     */
    public int getTokenMode() {
        int tokenMode = 0;
        try {
            ActivationCodeParser parsObj = new ActivationCodeParser(
                    this.activationCode);
            String acSuiteStr = parsObj.getSuiteString();
            if (ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && !ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                tokenMode = 1;
            } else if (ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                tokenMode = 3;
            } else if (!ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                tokenMode = 2;
            }
            return tokenMode;
        } catch (BadParameterException bpExcep) {
        } catch (UPCAException upcaexcep) {
        }
        return tokenMode;
    }

    public int getTokenType() {
        return tokenType;
    }

    /**
     * Returns the last eight decimal digits of createdTime; for example, 123456789012 gives
     * "56789012". A value with fewer than eight digits, such as the default 0, makes substring
     * throw StringIndexOutOfBoundsException.
     */
    public String getUnlockChallenge() {
        String tstamp = String.valueOf(this.createdTime);
        String unlockKey = tstamp.substring(tstamp.length() - 8,
                tstamp.length());
        return unlockKey;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Reads the version from stored bytes without building a device. As a side effect it sets the
     * static rcDisplaySuppressed that later suite loads read.
     */
    public static String getVersionNumber(byte[] data, boolean rcDisplayDisable) throws IOException {

        java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
        java.io.DataInputStream dis = new java.io.DataInputStream(bis);

        rcDisplaySuppressed = rcDisplayDisable;
        try {
            String temp = dis.readUTF();
            // Dotted data starts with its version; undotted data keeps it in the fifteenth field,
            // after the timestamp and thirteen more fields skipped below.
            if(temp.indexOf(".") >= 0)
                return temp;
            else {
                // old layout: skip the remaining fields, the version is stored last
                dis.readUTF();
                // Any read failure, including running out of data, is rethrown as IOException.
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                return dis.readUTF();
            }
        } catch (Exception e) {
            throw new IOException("Error reading the device object data. Exception ["
                    + e.getMessage() + "]");
        }
    }

    /**
     * Writes the dotted layout with the seed as plain Base64 and no encryption; resurrect(data)
     * reads this form back.
     */
    public byte[] persist() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try
        {
            // A constant containing a dot, so every reader takes the dotted branch for this
            // output.
            dos.writeUTF("2.0.1.5");
            dos.writeUTF(String.valueOf(this.getCreatedDate()));
            dos.writeUTF(String.valueOf(this.getLastUsedDate()));
            dos.writeUTF(String.valueOf(this.getTokenType()));
            dos.writeUTF(String.valueOf(hashBits));
            dos.writeUTF(String.valueOf(codeDigits));
            dos.writeUTF(String.valueOf(timeStep));
            dos.writeUTF(String.valueOf(this.getIEC()));
            dos.writeUTF(String.valueOf(this.getEC()));
            dos.writeUTF(this.getSerialNumber()); // Serial Number
            dos.writeUTF(String.valueOf(this.getOTPDisplayDuration()));
            dos.writeUTF(String.valueOf(this.rcDisplayMode));
            if(rcDisplayMode == 1)
                dos.writeUTF(this.getRegistrationCode());
            dos.writeUTF(new String(Base64.encode(this.seed)));
            dos.writeUTF(String.valueOf(pinMode));
            // For pinMode 0 a fixed placeholder and its SHA-1 fill the two optional fields,
            // keeping the field count that readers expect.
            if(this.pinMode == 0)
            {
                String nopin = "NOPIN";
                dos.writeUTF(new String(Base64.encode(nopin.getBytes())));
                Sha1Digest hash = new Sha1Digest();
                hash.update(nopin.getBytes(), 0, nopin.getBytes().length);
                byte[] digest = hash.digest();
                dos.writeUTF(new String(Base64.encode(digest)));
            }
            dos.writeUTF(String.valueOf(suiteMode));
            dos.writeUTF(String.valueOf(pinType));
            dos.flush();
        }
        catch(IOException ioe)
        {
            throw new IOException("Error in creating Persistence object. Exception: ["
                    + ioe.getMessage() + "]");
        }
        return bos.toByteArray();
    }

    /**
     * Writes state with the seed encrypted under the PIN and the PIN encrypted under a key from
     * the unlock code. With persistState 1 the stored ciphertext is reused; otherwise a null
     * derivedKey triggers fresh encryption. Throws SystemErrorException when the 3DES set-up or
     * update fails.
     */
    public byte[] persist(String pin) throws SystemErrorException, IOException
    {
        byte[] storedKey = null;
        // After a lenient resurrect, undotted data keeps its original encrypted key; dotted data
        // leaves storedKey null and takes the dotted branch below.
        if(persistState == 1)
        {
            if(!newFormat)
                storedKey = encryptedKey;
        }
        else
        {
            // A non-null derivedKey, kept from resurrect or an earlier call, is written again as
            // it is; call reset first to re-encrypt under a new PIN.
            if(derivedKey == null)
            {
                String computedSerialNumber = null;

                // Same salt and iteration rule as the readers, so resurrect and unlockDevice
                // derive the same key from the same PIN.
                if(serialNumber.length() == 16)
                    computedSerialNumber = appendCheckDigit(serialNumber);
                else
                    computedSerialNumber = serialNumber;
                int serialSec = Integer.parseInt(computedSerialNumber.substring(0, 1));
                if(serialSec < 0 || serialSec > 2)
                    serialSec = 0;
                switch(serialSec)
                {
                    case 0: // '\0'
                        Constants.m_iIterationCount = 1000;
                        break;

                    case 1: // '\001'
                        Constants.m_iIterationCount = 500;
                        break;

                    case 2: // '\002'
                        Constants.m_iIterationCount = 50;
                        break;
                }
                Pbkdf2 k2 = new Pbkdf2(pin.getBytes(), computedSerialNumber.getBytes(), Constants.m_iIterationCount);
                Constants.m_iIterationCount = 5000;
                byte k2deriveKey[] = k2.deriveKey(24);
                byte userDerivedKey[] = new byte[24];
                System.arraycopy(k2deriveKey, 0, userDerivedKey, 0, userDerivedKey.length);
                byte iv[] = new byte[8];
                System.arraycopy(userDerivedKey, 0, iv, 0, iv.length);
                KeyParams k3 = new KeyParams(userDerivedKey);
                // The seed must be at most 20 bytes to fit in 24 alongside the 4 random bytes
                // placed right after it; with 20 bytes the layout is seed then padding.
                byte seedInitial[] = seed;
                byte randomPadding[] = new byte[4];
                DigestRandom dr = new DigestRandom();
                dr.fillBytes(randomPadding);
                byte seedRandomized[] = new byte[24];
                System.arraycopy(seedInitial, 0, seedRandomized, 0, seedInitial.length);
                System.arraycopy(randomPadding, 0, seedRandomized, seedInitial.length, randomPadding.length);
                // Each of the three 8-byte blocks is encrypted independently, matching the
                // per-block decryption in resurrect and unlockDevice.
                BlockCipher blockCipher = new BlockCipher();
                blockCipher.init(true, k3);
                byte retVal[] = new byte[24];
                byte ctext[] = new byte[8];
                for(int i = 0; i < 3; i++)
                {
                    blockCipher.processBlock(seedRandomized, i * 8, ctext, 0);
                    System.arraycopy(ctext, 0, retVal, i * 8, 8);
                }

                byte derivedKeyTemp[] = new byte[24];
                System.arraycopy(retVal, 0, derivedKeyTemp, 0, retVal.length);
                derivedKey = new byte[24];
                System.arraycopy(derivedKeyTemp, 0, derivedKey, 0, derivedKeyTemp.length);
                // The PIN hash is recorded only for pinMode 0, the only mode whose layout carries
                // it.
                if(this.pinMode == 0)
                {
                    Sha1Digest hash = new Sha1Digest();
                    hash.update(pin.getBytes(), 0, pin.getBytes().length);
                    pinHash = hash.digest();
                } else
                {
                    pinHash = null;
                }
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // The dotted layout is written unless this is an undotted record restored through the
        // lenient path.
        if(persistState != 1 || newFormat) {

            String unlockCode = null;
            String computedSerialNumber = null;


            // The unlock code is the OCRA response to getUnlockChallenge at event count 0;
            // eventCount itself is left unchanged.
            unlockCode = generateOcraNoAdvance(getUnlockChallenge());

            if(serialNumber.length() == 16)
                computedSerialNumber = appendCheckDigit(serialNumber);
            else
                computedSerialNumber = serialNumber;
            int serialSec = Integer.parseInt(computedSerialNumber.substring(0, 1));
            if(serialSec < 0 || serialSec > 2)
                serialSec = 0;
            switch(serialSec) {
                case 0: // '\0'
                    Constants.m_iIterationCount = 1000;
                    break;

                case 1: // '\001'
                    Constants.m_iIterationCount = 500;
                    break;

                case 2: // '\002'
                    Constants.m_iIterationCount = 50;
                    break;
            }
            // This key, from the unlock code and the serial salt, is what unlockDevice rebuilds
            // from the string it receives.
            Pbkdf2 k2 = new Pbkdf2(unlockCode.getBytes(), computedSerialNumber.getBytes(), Constants.m_iIterationCount);
            Constants.m_iIterationCount = 5000;
            byte[] k2deriveKey = k2.deriveKey(24);

            byte[] userDerivedKeyTemp = new byte[24];
            System.arraycopy(k2deriveKey, 0, userDerivedKeyTemp, 0, userDerivedKeyTemp.length);

            byte[] iv = new byte[8];
            System.arraycopy(userDerivedKeyTemp, 0, iv, 0, iv.length);

            KeyParams k3 = new KeyParams(userDerivedKeyTemp);
            IvParams keyparams = new IvParams(k3, iv);
            TripleDesCipher cipher = new TripleDesCipher();

            if(!cipher.init("1.2.840.113549.3.7", keyparams)) {
                throw new SystemErrorException("3DES ENCRYPTION FAILED");
            }

            // The PIN bytes themselves are encrypted, so unlockDevice recovers the PIN and uses it
            // to derive the seed key.
            if(!cipher.update(pin.getBytes(), 0, pin.getBytes().length)) {
                throw new SystemErrorException("3DES ENCRYPTION FAILED");
            }

            byte[] encryptedInitialKey = cipher.getOutput();
            try {
                // Field order must match the dotted branches of resurrect and unlockDevice
                // exactly.
                dos.writeUTF("2.0.1.5");
                dos.writeUTF(String.valueOf(this.getCreatedDate()));
                dos.writeUTF(String.valueOf(this.getLastUsedDate()));
                dos.writeUTF(String.valueOf(this.getTokenType()));
                dos.writeUTF(String.valueOf(hashBits));
                dos.writeUTF(String.valueOf(codeDigits));
                dos.writeUTF(String.valueOf(timeStep));
                dos.writeUTF(String.valueOf(this.getIEC()));
                dos.writeUTF(String.valueOf(this.getEC()));
                dos.writeUTF(this.getSerialNumber()); // Serial Number
                dos.writeUTF(String.valueOf(this.getOTPDisplayDuration()));
                dos.writeUTF(String.valueOf(this.rcDisplayMode));
                if(rcDisplayMode == 1)
                    dos.writeUTF(this.getRegistrationCode());
                dos.writeUTF(new String(Base64.encode(this.derivedKey)));
                dos.writeUTF(String.valueOf(this.pinMode));
                if(this.pinMode == 0) {
                    dos.writeUTF(new String(Base64.encode(encryptedInitialKey)));
                    dos.writeUTF(new String(Base64.encode(pinHash)));
                }
                dos.writeUTF(String.valueOf(suiteMode));
                dos.writeUTF(String.valueOf(pinType));
                dos.flush();
            } catch (IOException ioe) {
                throw new IOException("Error in creating Persistence object. Exception: ["
                        + ioe.getMessage() + "]");
            }
        } else {
            // Undotted layout: the timestamp comes first, with no version in front, and the
            // version is written last, as getVersionNumber expects.
            try {
                dos.writeUTF(String.valueOf(this.getCreatedDate()));
                dos.writeUTF(String.valueOf(this.getLastUsedDate()));
                dos.writeUTF(String.valueOf(this.getTokenType()));
                dos.writeUTF(String.valueOf(hashBits));
                dos.writeUTF(String.valueOf(codeDigits));
                dos.writeUTF(String.valueOf(timeStep));
                dos.writeUTF(String.valueOf(this.getIEC()));
                dos.writeUTF(String.valueOf(this.getEC()));
                dos.writeUTF(this.activationCode);
                dos.writeUTF(this.getSerialNumber()); // Serial Number
                dos.writeUTF(this.getRegistrationCode());
                dos.writeUTF(this.registrationPrefix);
                dos.writeUTF(new String(Base64.encode(this.derivedKey)));
                dos.writeUTF(new String(Base64.encode(storedKey)));
                dos.writeUTF(this.version);
                dos.flush();
            } catch (IOException ioe) {
                throw new IOException("Error in creating Persistence object. Exception: ["
                        + ioe.getMessage() + "]");
            }
        }
        return bos.toByteArray();
    }


    /**
     * Clears the cached ciphertext so the next persist(pin) encrypts the seed under the PIN it is
     * given.
     */
    public void reset() {
        this.derivedKey = null;
    }

    /**
     * Left-pads single-digit values with a zero, so 5 becomes "05" and 12 stays "12".
     */
    private static String twoDigits(int value) {
        String str = String.valueOf(value);
        return str.length() == 1 ? "0" + value : str;
    }

    /**
     * Computes a counter-based OCRA response to the challenge and advances eventCount only when a
     * non-null value comes back.
     */
    private String generateOcraChallenge(String challenge)
            throws SystemErrorException {

        // For example, 6 digits and an 8-character challenge give "OCRA-1:HOTP-SHA1-6:C-QA08".
        String ocraSuite = "OCRA-1:HOTP-SHA1-" + this.codeDigits + ":C-QA" + twoDigits(challenge.length());

        String key = HexUtil.toHex(this.seed);

        String empty = HexUtil.toHex("".getBytes());

        // The counter goes in as the string form of HexUtil.toHexBytes, so its value at this
        // moment decides the response.
        String eventC = new String(HexUtil.toHexBytes(this.eventCount));

        String ocraOTP;

        try {
            ocraOTP = OcraCalculator.generate(ocraSuite, key, eventC, challenge, empty, empty, empty);
        } catch (Exception e) {
            throw new SystemErrorException(
                    "OCRA One-Time Password generation algorithm exception");
        }

        if(ocraOTP == null) {
            throw new SystemErrorException(
                    "OCRA One-Time Password generation algorithm returned null");
        }

        // Incremented only after success, so a failed call leaves the counter as it was.
        this.eventCount++;

        return ocraOTP;

    }

    // Computes the OCRA value at event count 0 and restores the event count afterwards
    private String generateOcraNoAdvance(String challenge) {
        // Both paths restore the saved counter, so the caller never sees eventCount at 0; a
        // generator failure yields null.
        long ec = eventCount;
        eventCount = 0;
        String res;
        try {
            res = generateOcraChallenge(challenge);
        } catch (SystemErrorException e) {
            eventCount = ec;
            return null;
        }
        eventCount = ec;
        return res;
    }

    /**
     * Like generateOcraChallenge, but the question is the concatenation of all data fields; for
     * example, {"12", "345"} gives "12345" and QA05.
     */
    private String generateOcraSignature(String[] data)
            throws SystemErrorException {
        String p = "";
        for(int i = 0; i < data.length; i++) {
            p = p + data[i];
        }

        int qaLength = p.length();
        String qaLengthS = twoDigits(qaLength);

        String suite = "OCRA-1:HOTP-SHA1-" + this.codeDigits + ":C-QA"
                + qaLengthS;

        String key = HexUtil.toHex(this.seed);
        String eventC = new String(HexUtil.toHexBytes(this.eventCount));

        String empty = HexUtil.toHex("".getBytes());

        String ocraOTP;

        try {
            ocraOTP = OcraCalculator.generate(suite, key, eventC, p, empty, empty, empty);
        } catch (Exception e) {
            throw new SystemErrorException(
                    "OCRA One-Time Password generation algorithm exception");
        }

        if(ocraOTP == null) {
            throw new SystemErrorException(
                    "OCRA One-Time Password generation algorithm returned null");
        }
        this.eventCount++;
        return ocraOTP;
    }

    /**
     * Computes a time-based HOTP over a 16-digit hex counter, using the static HOTP calculator
     * with an HMAC named from hashBits.
     */
    private String generateTotp()
            throws Exception {

        TimeZone thisTimeZone = TimeZone.getDefault();
        thisTimeZone.useDaylightTime();
        String key = HexUtil.toHex(seed);
        String TS = "0";

        new BigInteger("0");
        // Prefixing "0" keeps the decimal value while building BigIntegers from the millisecond
        // clock and the offset.
        BigInteger now = new BigInteger(TS + System.currentTimeMillis());
        BigInteger offset = new BigInteger(TS + initialEventCount);
        // Converts seconds to milliseconds by text; for example, 30 becomes "30000".
        String step = timeStep + "000";
        BigInteger stepMillis = new BigInteger(step);

        BigInteger res = now.add(offset).divide(stepMillis);
        // For example, hashBits 1 gives "HmacSHA1" and 256 gives "HmacSHA256".
        String algorithm = "HmacSHA" + hashBits;
        BigInteger timeCounter = new BigInteger(res.toString());

        // For example, 90000 ms, offset 0 and step 30 give 3, padded to "0000000000000003".
        String counterHex = timeCounter.toString(16);
        counterHex = counterHex.toUpperCase();
        while(counterHex.length() < 16) {// to fill the number till 16 digits
            counterHex = "0" + counterHex;
        }

        // The digit count is passed as text; a null result becomes SystemErrorException.
        String otp = OtpCalculator.generateOtp(key, counterHex, codeDigits + "", algorithm);

        if(otp == null) {
            throw new SystemErrorException(
                    "TOTP One-Time Password generation algorithm returned null");
        }
        return otp;
    }


    /**
     * Computes a time-based OCRA value over the concatenated data for the current step only, with
     * no window, and returns null when the generator throws.
     */
    private String generateTimeSignature(String[] data)
    {
        TimeZone thisTimeZone = TimeZone.getDefault();
        thisTimeZone.useDaylightTime();
        String p = "";
        for(int i = 0; i < data.length; i++)
            p += data[i];
        // Same suite form as verifyTimeOtp, for example "OCRA-1:HOTP-SHA1-8:QA05-T1M" for 8
        // digits, a 5-character question and a 60-second step.
        String suite = (new StringBuilder()).append("OCRA-1:HOTP-SHA1-").append(codeDigits).append(":QA").append(twoDigits(p.length())).append("-T").toString();
        if(timeStep == 60)
            suite = (new StringBuilder()).append(suite).append("1M").toString();
        else
        if(timeStep == 30)
            suite = (new StringBuilder()).append(suite).append("30S").toString();
        String key = HexUtil.toHex(seed);
        String counter = HexUtil.toHex("".getBytes());
        String password = HexUtil.toHex("".getBytes());
        String sessionIw = HexUtil.toHex("".getBytes());
        // Whole steps since the epoch, the same count as the centre of the verifyTimeOtp window.
        long timeCounter = System.currentTimeMillis() / 1000L / timeStep;
        // Debug table, built but never output
        String table = "+------------------+--------+--------+\n"
                + "|    Value of T    |OCRA-OTP| Mode   |\n"
                + "+------------------+--------+--------+\n";
        String timeValue = new String(HexUtil.toHexBytes(timeCounter));

        String res = null;
        try
        {
            res = OcraCalculator.generate(suite, key, counter, p, password, sessionIw, timeValue);
        }
        catch(Exception e)
        {
            return null;
        }
        while(timeValue.length() < 16)
            timeValue = "0" + timeValue;
        table = table + "  " + timeValue + " |" + res + "| SHA1   |\n";
        return res;
    }


    /**
     * Builds a 12-digit value from characters 4 to 14 of the serial plus a UPC-A style check
     * digit. For example, "12345678901" gives odd positions 1+3+5+7+9+1 = 26 and even positions
     * 20. Then 20 + 78 = 98, and 10 - 8 = 2 gives "123456789012".
     */
    private static String appendCheckDigit(String value) {

        // The first four characters and the last one are dropped; a non-digit among those kept
        // makes parseInt throw NumberFormatException.
        String serialWithoutCheckDigit = value.substring(4, 15);

        int liOdd_sum = 0;
        int liEven_sum = 0;
        for(int index = 1; index <= serialWithoutCheckDigit.length(); index++) {
            if(index % 2 == 0) {
                liEven_sum += Integer.parseInt(String.valueOf(serialWithoutCheckDigit.charAt(index - 1)));
            } else {
                liOdd_sum += Integer.parseInt(String.valueOf(serialWithoutCheckDigit.charAt(index - 1)));
            }
        }

        // A sum ending in 0 gives check digit 0; any other sum gives 10 minus its last digit.
        int mod = (liEven_sum + liOdd_sum * 3) % 10;
        if(mod != 0) {
            mod = 10 - mod;
        }
        serialWithoutCheckDigit += mod;

        return serialWithoutCheckDigit;

    }

    /**
     * Defaults apply first, and each flag is then read from the activation code. Any parse failure
     * leaves the defaults: modes 0 and a 60 display duration.
     */
    private void loadSuiteSettings(String activationCode) {

        this.rcDisplayMode = 0;
        this.suiteMode = 0;
        this.pinType = 0;
        this.pinMode = 0;
        this.otpDisplayDuration = 60;

        ActivationCodeParser parsObj = null;
        try {
            parsObj = new ActivationCodeParser(activationCode);
        } catch (UPCAException e) {
        } catch (BadParameterException e) {
        }

        String acSuiteStr = null;
        if(parsObj != null) {
            acSuiteStr = parsObj.getSuiteString();
            try {
                // Display is enabled only when the suite allows it and the static suppression flag
                // is off.
                rcDisplayMode = !rcDisplaySuppressed && ActivationCodeParser.isRCDisplayEnabled(acSuiteStr) ? 1 : 0;
            } catch (BadParameterException e) {
                rcDisplayMode = 0;
            }

            this.suiteMode = parseSuiteMode(acSuiteStr);

            try {
                pinType = ActivationCodeParser.isPinEnabled(acSuiteStr) ? 1 : 0;
            } catch (BadParameterException e) {
                pinType = 0;
            }

            try {
                // pinMode takes the suite's PIN type value, while pinType above is only 1 or 0 for
                // enabled or not.
                pinMode = ActivationCodeParser.getPinType(acSuiteStr);
            } catch (BadParameterException bpExcep) {
                pinMode = 0;
            }
            this.otpDisplayDuration = ActivationCodeParser.getOTPDisplayDuration(acSuiteStr);
        }
    }


    /**
     * Uses the same flag mapping as getTokenMode: challenge-response only gives 1, both give 3,
     * signature only gives 2, and neither or a parse failure gives 0.
     */
    private static int parseSuiteMode(String acSuiteStr) {

        try {
            if (ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && !ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                return 1;
            } else if (ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                return 3;
            } else if (!ActivationCodeParser.isCRModeEnabled(acSuiteStr)
                    && ActivationCodeParser.isSGModeEnabled(acSuiteStr)) {
                return 2;
            }
        } catch(BadParameterException e) {
        }
        return 0;
    }

    /**
     * The same array or two nulls compare equal, and one null compares unequal. Otherwise lengths
     * and then each byte are compared, returning at the first difference.
     */
    private static boolean bytesEqual(byte[] bytes1, byte[] bytes2)
    {
        if(bytes1 == bytes2)
            return true;
        if(bytes1 == null || bytes2 == null)
            return false;
        int length = bytes1.length;
        if(bytes2.length != length)
            return false;
        for(int i = 0; i < length; i++)
            if(bytes1[i] != bytes2[i])
                return false;

        return true;
    }


}
