/*
 * Builds soft-token devices from a colon-separated configuration suite. The constructor checks the
 * suite field by field and stores the algorithm type, code length, MAC choice and time step in
 * fields. createDevice then normalizes and validates the serial and activation code, draws a
 * 5-byte device random seeded from the caller's event string, and derives a 24-byte key with
 * PBKDF2. It passes the key, together with the stored settings, to a new Device. Each failure
 * surfaces as a ConfigException, CryptoException or UnsupportedException whose message names the
 * step that failed.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.otp;

import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.DeviceFactory;
import unnamed.DigestRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.CryptoException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.UnsupportedException;
import unnamed.ValidationException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.UpcaSerial;

public final class OtpDeviceFactory implements DeviceFactory {
    private String configSpec = null;
    /**
     * These are defaults used when the suite does not set a value; an 8-field HOTP suite leaves
     * timeStep at 30.
     */
    private int timeStep = 30;
    /**
     * 0 means HOTP and 1 means TOTP, as set by the ALGO field.
     */
    private int iAlgorithmType = 1;
    private int otpLength = 8;
    /**
     * Holds 1 for SHA-1 or 256 for SHA-256; only 1 survives a successful constructor, because
     * SHA-256 always ends in UnsupportedException.
     */
    private int macBits = 1;
    private int rcMode = 0;
    private int lookAhead = 10;

    @Override
    public final Device createDevice(String serialNo, String activationCode, String userEventRnd, boolean deviceFlag) throws ConfigException, CryptoException, UnsupportedException {
        // The event string seeds the device random, so it is required before any serial handling
        // starts.
        if (userEventRnd == null || userEventRnd.length() == 0) {
            throw new ConfigException("User Event RND is NULL or empty");
        }
        int i;
        int oddSum;
        int serialPrefix;
        String serial = serialNo;
        // A 16-character serial is reduced to its characters at indexes 4 to 14 plus a recomputed
        // UPC-A check digit. Serials of any other length pass through unchanged, and the Device
        // still receives the original serialNo.
        if (serialNo.length() == 16) {
            // take digits 4..14 and append a freshly computed UPC-A check digit
            String substring = serialNo.substring(4, 15);
            int evenSum = 0;
            oddSum = 0;
            i = 1;
            while (true) {
                if (i <= substring.length()) {
                    if (i % 2 == 0) {
                        evenSum += Integer.parseInt(String.valueOf(substring.charAt(i - 1)));
                    } else {
                        oddSum += Integer.parseInt(String.valueOf(substring.charAt(i - 1)));
                    }
                    i++;
                } else {
                    // Odd 1-based positions weigh 3. For "01234567890", the odd digits sum to 20
                    // and the even digits to 25, so (10 - (25 + 60) % 10) % 10 = 5 and the serial
                    // becomes "012345678905". The outer modulo turns a result of 10 into 0.
                    i = (10 - ((evenSum + (oddSum * 3)) % 10)) % 10;
                    serial = new StringBuffer(String.valueOf(substring)).append(i).toString();
                    break;
                }
            }
        }
        try {
            // Each nested try maps a ValidationException from one stage (serial check, activation
            // code check, then serial number and key work) to a ConfigException whose message
            // starts with a stage tag.
            UpcaSerial.checkSerial(serial);
            try {
                UpcaSerial.checkParameter(activationCode);
                try {
                    long serialNumber = UpcaSerial.getSerialNumber(serial);
                    byte[] rndBytes = new byte[5];
                    // The random is seeded from the event string's bytes in the platform default
                    // charset. The 5 resulting bytes are hex-encoded into deviceRnd for the Device
                    // and also mixed into the key password.
                    new DigestRandom(userEventRnd.getBytes()).fillBytes(rndBytes);
                    if (rndBytes.length == 0) {
                        throw new CryptoException("Unable to generate Device RND");
                    }
                    String deviceRnd = HexUtil.toHex(rndBytes);
                    byte[] codeBytes = activationCode.getBytes();
                    byte[] serialBytes = serial.getBytes();
                    // The PBKDF2 password is the activation code's bytes followed by the 5 random
                    // bytes, and the serial's bytes serve as the salt.
                    byte[] password = new byte[(codeBytes.length + rndBytes.length)];
                    System.arraycopy(codeBytes, 0, password, 0, codeBytes.length);
                    System.arraycopy(rndBytes, 0, password, codeBytes.length, rndBytes.length);
                    // the first serial digit selects the key derivation iteration count
                    serialPrefix = Integer.parseInt(serial.substring(0, 1));
                    if (serialPrefix < 0 || serialPrefix > 3) {
                        serialPrefix = 0;
                    }
                    int iterations = 5000;
                    if (serialPrefix == 0) {
                        iterations = 5000;
                    } else if (serialPrefix == 1) {
                        iterations = 500;
                    } else if (serialPrefix == 2) {
                        iterations = 50;
                    } else if (serialPrefix == 3) {
                        iterations = 10000;
                    }

                    byte[] derivedKey = new Pbkdf2(password, serialBytes, iterations).deriveKey(24);
                    // Copying into a fixed 24-byte array requires derivedKey to hold at least 24
                    // bytes; otherwise arraycopy throws.
                    byte[] key = new byte[24];
                    System.arraycopy(derivedKey, 0, key, 0, key.length);
                    try {
                        // Exceptions from the Device constructor are rethrown as the same type
                        // with a prefix, so callers can still tell the three kinds of failure
                        // apart.
                        return new Device(this.iAlgorithmType, key, this.otpLength, this.macBits, activationCode, serialNo, deviceRnd, serialNumber, this.timeStep, "2.0.1.8", deviceFlag);
                    } catch (UnsupportedException e) {
                        throw new UnsupportedException(new StringBuffer("[TOTP Device() creation] ").append(e.getMessage()).toString());
                    } catch (CryptoException e) {
                        throw new CryptoException(new StringBuffer("[TOTP Device() creation] ").append(e.getMessage()).toString());
                    } catch (ConfigException e) {
                        throw new ConfigException(new StringBuffer("[TOTP Device() creation] ").append(e.getMessage()).toString());
                    }
                } catch (ValidationException e) {
                    throw new ConfigException(new StringBuffer("[UPCA.verifyCheckDigit()] ").append(e.getMessage()).toString());
                }
            } catch (ValidationException e) {
                throw new ConfigException(new StringBuffer("[UPCA.verifyCheckDigit()] ").append(e.getMessage()).toString());
            }
        } catch (ValidationException e) {
            throw new ConfigException(new StringBuffer("[UPCA.verifySerialNo()] ").append(e.getMessage()).toString());
        }
    }

    /**
     * Field positions are fixed: 0 ALGO, 2 SHA, 3 OTPLEN, 5 ENC, 6 PBKD, 7 TIMESTEP and an
     * optional 8 RC. Positions 1 and 4 are not examined.
     */
    public OtpDeviceFactory(String seedAlgo, int lookAhead) throws ConfigException, UnsupportedException {
        this.lookAhead = lookAhead;
        if (seedAlgo == null || seedAlgo.length() == 0) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String[] split = HexUtil.split(seedAlgo, ":");
        String[] split2;
        String[] split3;
        String[] split4;
        // The suite must have 8 or 9 fields, with the ninth being the optional RC field.
        if (split.length < 8 || split.length > 9) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        split2 = HexUtil.split(split[0], "-");
        if (split2.length != 2) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
        } else if (split2[0].compareTo("ALGO") != 0) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
        } else if (split2[1].compareTo("HOTP") == 0) {
            this.iAlgorithmType = 0;
        } else if (split2[1].compareTo("TOTP") == 0) {
            this.iAlgorithmType = 1;
        } else {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
        }
        split3 = HexUtil.split(split[2], "-");
        if (split3.length != 2) {
            throw new ConfigException("Expected --- SHA-{1|256}");
        } else if (split3[0].compareTo("SHA") != 0) {
            throw new ConfigException("Expected --- SHA-{1|256}");
        } else if (split3[1].compareTo("1") == 0) {
            this.macBits = 1;
            split3 = HexUtil.split(split[3], "-");
            if (split3.length != 2) {
                throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
            } else if (split3[0].compareTo("OTPLEN") != 0) {
                throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
            } else {
                // Matching is on exact text, so a value such as "08" or " 8" is rejected.
                if (split3[1].compareTo("4") == 0) {
                    this.otpLength = 4;
                } else if (split3[1].compareTo("6") == 0) {
                    this.otpLength = 6;
                } else if (split3[1].compareTo("8") == 0) {
                    this.otpLength = 8;
                } else if (split3[1].compareTo("10") == 0) {
                    this.otpLength = 10;
                } else {
                    throw new ConfigException("Expected --- OTPLEN-{4|6|8|10}");
                }
                split4 = HexUtil.split(split[5], "-");
                if (split4.length != 2) {
                    throw new ConfigException("Expected --- ENC-{3DES|AES}");
                } else if (split4[0].compareTo("ENC") != 0) {
                    throw new ConfigException("Expected --- ENC-{3DES|AES}");
                } else if (split4[1].compareTo("3DES") == 0) {
                    if (this.macBits == 256) {
                        throw new ConfigException("ENC-3DES is supported only with SHA-1");
                    }
                    String[] split5 = HexUtil.split(split[6], "-");
                    if (split5.length != 2) {
                        throw new ConfigException("Expected --- PBKD-{0|1}");
                    } else if (split5[0].compareTo("PBKD") != 0) {
                        throw new ConfigException("Expected --- PBKD-{0|1}");
                    } else if (split5[1].compareTo("0") != 0 && split5[1].compareTo("1") != 0) {
                        throw new ConfigException("Expected --- PBKD-{0|1}");
                    } else if (this.iAlgorithmType == 0 && split.length == 8) {
                        // an event suite (OtpConfig.decode) has no TIMESTEP field
                        this.configSpec = seedAlgo;
                        return;
                    } else {
                        split5 = HexUtil.split(split[7], "-");
                        if (split5.length != 2) {
                            throw new ConfigException("Expected --- TIMESTEP-{30|60}");
                        } else if (split5[0].compareTo("TIMESTEP") != 0) {
                            throw new ConfigException("Expected --- TIMESTEP-{30|60}");
                        } else if (split5[1].compareTo("30") == 0) {
                            this.timeStep = 30;
                            // RC is read only from a ninth field: OFF gives rcMode 0 and ON gives
                            // 1.
                            if (split.length == 9) {
                                split5 = HexUtil.split(split[8], "-");
                                if (split5.length != 2) {
                                    throw new ConfigException("Expected --- RC-{OFF|ON}");
                                } else if (split5[0].compareTo("RC") != 0) {
                                    throw new ConfigException("Expected --- RC-{OFF|ON}");
                                } else if (split5[1].compareTo("OFF") == 0) {
                                    this.rcMode = 0;
                                } else if (split5[1].compareTo("ON") == 0) {
                                    this.rcMode = 1;
                                } else {
                                    throw new ConfigException("Expected --- RC-{OFF|ON}");
                                }
                            }
                            // configSpec stores the raw suite only after every check has passed.
                            this.configSpec = seedAlgo;
                            return;
                        } else if (split5[1].compareTo("60") == 0) {
                            throw new UnsupportedException("TIMESTEP-60 seconds IS NOT SUPPORTED IN THIS VERSION.");
                        } else {
                            throw new ConfigException("Expected --- TIMESTEP-{30|60}");
                        }
                    }
                } else if (split4[1].compareTo("AES") == 0) {
                    if (this.macBits == 1) {
                        throw new ConfigException("ENC-AES is supported only with SHA-256");
                    }
                    throw new UnsupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
                } else {
                    throw new ConfigException("Expected --- ENC-{3DES|AES}");
                }
            }
        } else if (split3[1].compareTo("256") == 0) {
            this.macBits = 256;
            throw new UnsupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
        } else {
            throw new ConfigException("Expected --- SHA-{1|256}");
        }
    }
}
