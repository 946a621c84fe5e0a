/*
 * Converts in both directions between a colon-separated configuration of NAME-value sections and a
 * short numeric code. Each static getter takes the configuration, checks its section count, picks
 * one section by its fixed position, splits that section on '-' and maps the value to an int,
 * boolean or string. Any other shape throws BadParameterException. toNumeric calls those getters
 * and packs their results into three decimal digits, each one a small bit set. An instance holds a
 * code that UPCA.verifyCheckDigit accepted, and getSuiteString reads the three digits before that
 * code's last character back into configuration text.
 */
package com.selvetor.client.stmAuthSDK.util;

import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;

import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;

/**
 * Format ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}
 */
public class ActivationCodeParser {

    /**
     * Stored only after UPCA.verifyCheckDigit returns without throwing; getSuiteString reads its
     * digits.
     */
    private String activationCode;
    /**
     * Text built by the most recent getSuiteString call; it is null until the first call and
     * rebuilt on each one.
     */
    private String suite = null;

    public ActivationCodeParser(String code)
            throws BadParameterException, UPCAException {
        // Verification runs before the assignment, so if it throws, the exception leaves the
        // constructor and no parser exists for that code.
        UPCA.verifyCheckDigit(code);
        this.activationCode = code;
    }

    /**
     * getEncType - returns the encryption type to use.
     *
     * @param cfg
     * @return encryption type
     * @throws BadParameterException
     */
    public static int getEncType(String cfg)
            throws BadParameterException {
        // A null or empty cfg is rejected first, so the split below never receives null; every
        // getter starts with this same check.
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        // Sections sit at fixed positions: 0 ALGO, 1 PIN, 2 SHA, 3 OTPLEN, 4 MODE, 5 ENC, 6 PBKD,
        // 7 TIMESTEP or RC, 8 RC. Each getter reads only its own index.
        String segs[] = HexUtil.split(cfg, ":");
        // Seven to nine sections are accepted: seven with neither TIMESTEP nor RC, and eight or
        // nine with one or both. The count is checked before indexing, so segs[5] is always in
        // range.
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String params[] = HexUtil.split(segs[5], "-");
        if (params.length != 2) {
            // ENC parameter is missing.
            throw new BadParameterException("Expected --- ENC-{3DES|AES}");
        }
        // The section name must match exactly, so a configuration with ENC and PBKD swapped is
        // rejected here rather than misread.
        if (params[0].compareTo("ENC") != 0) {
            throw new BadParameterException("Expected --- ENC-{3DES|AES}");
        }
        // Matching uses compareTo and is case-sensitive, so "aes" throws. AES maps to 1 and 3DES
        // to 0, and toNumeric turns 1 into bit value 4 of the third digit only when SHA is 256.
        if (params[1].compareTo("AES") == 0) {
            return 1;
        } else if (params[1].compareTo("3DES") == 0) {
            return 0;
        } else {
            throw new BadParameterException("Expected --- ENC-{3DES|AES}");
        }
    }

    /**
     * getOTPDisplayDuration - return the duration of an OTP to be displayed.
     *
     * @param tokenActivationCode
     * @return display duration
     */
    public static int getOTPDisplayDuration(String tokenActivationCode) {
        // Ignores its argument and always returns 60, whatever the code.
        return 60;
    }

    /**
     * getOTPLength - return the length of an OTP value.
     *
     * @param cfg
     * @return OTP length
     * @throws BadParameterException
     */
    public static int getOTPLength(String cfg) throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        // OTPLEN is read from index 3. Only the four listed values are accepted, so for example
        // OTPLEN-7 throws below.
        String params[] = HexUtil.split(segs[3], "-");
        if (params.length != 2) {
            // OTPLEN parameter is missing.
            throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
        }
        if (params[0].compareTo("OTPLEN") != 0) {
            throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
        }
        if (params[1].compareTo("4") == 0) {
            return 4;
        } else if (params[1].compareTo("6") == 0) {
            return 6;
        } else if (params[1].compareTo("8") == 0) {
            return 8;
        } else if (params[1].compareTo("10") == 0) {
            return 10;
        } else {
            throw new BadParameterException("Expected --- OTPLEN-{4|6|8|10}");
        }
    }

    /**
     * getPinType - returns the type of pin to use.
     *
     * @param cfg
     * @return pinType
     * @throws BadParameterException
     */
    public static int getPinType(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        // The value comes from the PBKD section at index 6, not from the PIN section. toNumeric
        // places it in the lowest bit of the third digit.
        String params[] = HexUtil.split(segs[6], "-");
        if (params.length != 2) {
            // PBKD parameter is missing.
            throw new BadParameterException("Expected --- PBKD-{0|1}");
        }
        if (params[0].compareTo("PBKD") != 0) {
            throw new BadParameterException("Expected --- PBKD-{0|1}");
        }
        if (params[1].compareTo("0") == 0) {
            return 0;
        } else if (params[1].compareTo("1") == 0) {
            return 1;
        } else {
            throw new BadParameterException("Expected --- PBKD-{0|1}");
        }
    }

    /**
     * getSHAMode - returns the SHA hash type to use.
     *
     * @param cfg
     * @return SHA hash
     * @throws BadParameterException
     */
    public static String getSHAMode(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String params[] = HexUtil.split(segs[2], "-");
        if (params.length != 2) {
            // SHA parameter is missing.
            throw new BadParameterException("Expected --- SHA-{1|256}");
        }
        if (params[0].compareTo("SHA") != 0) {
            throw new BadParameterException("Expected --- SHA-{1|256}");
        }
        // Returns the names without a hyphen, SHA1 or SHA256; toNumeric compares against exactly
        // these forms.
        if (params[1].compareTo("1") == 0) {
            return "SHA1";
        } else if (params[1].compareTo("256") == 0) {
            return "SHA256";
        } else {
            throw new BadParameterException("Expected --- SHA-{1|256}");
        }
    }

    /**
     * getTimeStep - returns the time-step to use when generating TOTP tokens.
     *
     * @param cfg
     * @return timestep
     * @throws BadParameterException
     */
    public static int getTimeStep(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String segs[] = HexUtil.split(cfg, ":");
        // Only a lower bound is checked here, so any configuration with eight or more sections
        // passes. Index 7 must then be TIMESTEP, which means an eight-section HOTP configuration
        // whose index 7 is RC is rejected below.
        if (segs.length < 8) {
            // Length of the configuration is missing sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }

        String params[] = HexUtil.split(segs[7], "-");

        if (params.length != 2) {
            // TIMESTEP parameter is missing.
            throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
        }
        if (params[0].compareTo("TIMESTEP") != 0) {
            throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
        }
        // Only 30 and 60 are accepted, and the result is the number itself.
        if (params[1].compareTo("30") == 0) {
            return 30;
        } else if (params[1].compareTo("60") == 0) {
            return 60;
        } else {
            throw new BadParameterException("Expected --- TIMESTEP-{30|60}");
        }
    }

    /**
     * getTokenType - returns the type of token to be used.
     *
     * @param cfg
     * @return tokenType
     * @throws BadParameterException
     */
    public static String getTokenType(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        // ALGO must be the first section. The returned string equals the input value, which is why
        // callers compare it against "TOTP" or "HOTP".
        String params[] = HexUtil.split(segs[0], "-");
        if (params.length != 2) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
        }
        if (params[0].compareTo("ALGO") != 0) {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
        }
        if (params[1].compareTo("HOTP") == 0) {
            return "HOTP";
        } else if (params[1].compareTo("TOTP") == 0) {
            return "TOTP";
        } else {
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
        }
    }

    /**
     * Returns true for MODE 2 and MODE 4 and false for 1 and 3. Together with isSGModeEnabled,
     * which is true for 3 and 4, the four modes form two independent flags, and MODE 4 sets both.
     */
    public static boolean isCRModeEnabled(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String params[] = HexUtil.split(segs[4], "-");
        if (params.length != 2) {
            // MODE parameter is missing.
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
        if (params[0].compareTo("MODE") != 0) {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
        if (params[1].compareTo("1") == 0) {
            return false;
        } else if (params[1].compareTo("2") == 0) {
            return true;
        } else if (params[1].compareTo("3") == 0) {
            return false;
        } else if (params[1].compareTo("4") == 0) {
            return true;
        } else {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
    }

    /**
     * isPinEnabled - returns status of PIN enabled/disabled.
     *
     * @param cfg
     * @return true if PIN is enabled else False
     * @throws BadParameterException
     */
    public static boolean isPinEnabled(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String params[] = HexUtil.split(segs[1], "-");
        if (params.length != 2) {
            // PIN parameter is missing.
            throw new BadParameterException("Expected --- PIN-{0|1}");
        }
        if (params[0].compareTo("PIN") != 0) {
            throw new BadParameterException("Expected --- PIN-{0|1}");
        }
        if (params[1].compareTo("0") == 0) {
            return false;
        } else if (params[1].compareTo("1") == 0) {
            return true;
        } else {
            throw new BadParameterException("Expected --- PIN-{0|1}");
        }
    }

    /**
     * isRCDisplayEnabled - returns the status of calculated response display.
     *
     * @param cfg
     * @return true if calculated response display is enabled else false
     * @throws BadParameterException
     */
    public static boolean isRCDisplayEnabled(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
        }
        // RC is looked for only in the last section, whatever the count. For example, in a
        // seven-section configuration this is PBKD-0.
        String params[] = HexUtil.split(segs[segs.length - 1], "-");
        // This runs before the token type is known, so a last section that does not split into two
        // parts throws even when it is not RC.
        if (params.length != 2) {
            throw new BadParameterException("Expected --- RC-{OFF|ON}");
        }
        // Where RC must be depends on the type. TOTP holds TIMESTEP at index 7, so RC is required
        // only with nine sections. HOTP holds no TIMESTEP, so RC is required with eight.
        String tokenType = ActivationCodeParser.getTokenType(cfg);
        if (tokenType.compareTo("TOTP") == 0) {
            // TOTP
            if (segs.length == 9) {
                if (params[0].compareTo("RC") != 0)
                    throw new BadParameterException("Expected --- RC-{OFF|ON}");
            } else {
                // With any other count, a last section that is not RC means RC is absent and the
                // display is off. For example, TOTP with eight sections ending in TIMESTEP-30
                // returns false.
                if (params[0].compareTo("RC") != 0) {
                    return false;
                }
            }
        }
        if (tokenType.compareTo("HOTP") == 0) {
            // HOTP
            if (segs.length == 8) {
                if (params[0].compareTo("RC") != 0)
                    throw new BadParameterException("Expected --- RC-{OFF|ON}");
            } else {
                if (params[0].compareTo("RC") != 0) {
                    return false;
                }
            }
        }
        // Reaching this point means the last section is named RC, because getTokenType throws for
        // any type other than HOTP or TOTP. Only the value decides the result from here.
        if (params[1].compareTo("OFF") == 0) {
            return false;
        } else if (params[1].compareTo("ON") == 0) {
            return true;
        } else {
            throw new BadParameterException("Expected --- RC-{OFF|ON}");
        }
    }

    /**
     * Reads the same MODE section as isCRModeEnabled, but returns true for 3 and 4.
     */
    public static boolean isSGModeEnabled(String cfg)
            throws BadParameterException {
        if (cfg == null || cfg.length() == 0) {
            // Configuration is missing.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String segs[] = HexUtil.split(cfg, ":");
        if (segs.length < 7 || segs.length > 9) {
            // Configuration has the wrong number of sections.
            throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
        }
        String params[] = HexUtil.split(segs[4], "-");
        if (params.length != 2) {
            // MODE parameter is missing.
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
        if (params[0].compareTo("MODE") != 0) {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
        if (params[1].compareTo("1") == 0) {
            return false;
        } else if (params[1].compareTo("2") == 0) {
            return false;
        } else if (params[1].compareTo("3") == 0) {
            return true;
        } else if (params[1].compareTo("4") == 0) {
            return true;
        } else {
            throw new BadParameterException("Expected --- MODE-{1|2|3|4}");
        }
    }

    /**
     * toNumeric generates the algorithm activation code.
     *
     * @param cfg
     * @return string the algorithm activation code
     * @throws BadParameterException
     */
    public static String toNumeric(String cfg)
            throws BadParameterException {
        // Every section except TIMESTEP is read through its own getter, so a bad value in any of
        // them throws before a digit is built. Each getter re-splits cfg independently.
        int pin = (ActivationCodeParser.isPinEnabled(cfg)) ? 1 : 0;
        int mode = 0;
        // First digit: bit value 2 is CR, 4 is SG and 1 is PIN, giving 0 to 7. For example, MODE-4
        // with PIN-1 gives 6|1 = 7.
        if (ActivationCodeParser.isCRModeEnabled(cfg) &&
                ActivationCodeParser.isSGModeEnabled(cfg)) {
            mode = 6;
        } else if (ActivationCodeParser.isCRModeEnabled(cfg)) {
            mode = 2;
        } else if (ActivationCodeParser.isSGModeEnabled(cfg)) {
            mode = 4;
        } else {
            mode = 0;
        }
        int otp = mode | pin;
        int otplen = 0;
        // Second digit: bits 0-1 hold the length index (4, 6, 8, 10 map to 0..3), and bit value 4
        // marks TOTP. The switch needs no default because getOTPLength throws for any other
        // length.
        switch (ActivationCodeParser.getOTPLength(cfg)) {
            case 4:
                otplen = 0;
                break;
            case 6:
                otplen = 1;
                break;
            case 8:
                otplen = 2;
                break;
            case 10:
                otplen = 3;
                break;
        }
        int totpBit = (ActivationCodeParser.getTokenType(cfg).compareTo("TOTP") == 0) ? 4 : 0;
        int algoCfg = otplen | totpBit;
        // Third digit: bit value 1 is the PBKD value, 2 is the RC display flag and 4 is the
        // encryption/hash pairing.
        int pinType = 0;
        if (ActivationCodeParser.getPinType(cfg) == 0) {
            pinType = 0;
        } else {
            pinType = 1;
        }
        int rcDisplay = 0;
        if (ActivationCodeParser.isRCDisplayEnabled(cfg) == false) {
            rcDisplay = 0;
        } else {
            rcDisplay = 2;
        }
        int encType = 0;
        int encType1 = ActivationCodeParser.getEncType(cfg);
        String shaMode = ActivationCodeParser.getSHAMode(cfg); // SHA1 | SHA256
        // Only ENC-AES together with SHA-256 sets value 4. ENC-3DES with SHA-1, and both mixed
        // pairings, leave it 0.
        if (encType1 == 0 && shaMode.toUpperCase().equals("SHA1")) {
            encType = 0;
        } else if (encType1 == 1 && shaMode.toUpperCase().equals("SHA256")) {
            encType = 4;
        }
        int pbkdcfg = pinType | rcDisplay | encType;
        // Each part is between 0 and 7, so the result is always three digits. For example,
        // ALGO-TOTP:PIN-1:SHA-256:OTPLEN-6:MODE-2:ENC-AES:PBKD-1:TIMESTEP-30:RC-ON gives otp 2|1 =
        // 3, algoCfg 1|4 = 5 and pbkdcfg 1|2|4 = 7, so the result is "357".
        return new StringBuffer().append(otp).append(algoCfg).append(pbkdcfg).toString();
    }

    /**
     * Reads the three characters before the final one as the digits toNumeric packs and rebuilds
     * the configuration text from them. The final character is not read.
     */
    public String getSuiteString() {
        String _code = activationCode;
        int length = _code.length();
        char code[] = _code.toCharArray();
        // Subtracting 48, the value of '0', turns a digit character into its number. The code must
        // be at least four characters long, or this index is negative and throws.
        int otp = code[length - 4];
        otp -= 48;
        // Bit 0 of the first digit gives the PIN flag; the variable named tokenType holds that bit
        // here.
        int tokenType = otp % 2;
        String pinEnabled = (tokenType == 0) ? "0" : "1";
        // Bits 1-2 give CR and SG. After masking, the value is always 0..3, so mode is never left
        // null: 0..3 map to MODE-1..MODE-4. For example, digit 7 gives PIN-1 and 3, which is
        // MODE-4.
        otp = otp >> 1;
        otp = otp & 3; // only 2 bits
        String mode = null;
        if (otp == 0) mode = "1";
        else if (otp == 1) mode = "2";
        else if (otp == 2) mode = "3";
        else if (otp == 3) mode = "4";

        int algoCfg = code[length - 3];
        algoCfg -= 48;
        // Bit value 4 of the second digit selects TOTP, and timeBased records it for the TIMESTEP
        // section.
        tokenType = algoCfg >> 2;
        tokenType = tokenType & 1; // only 1 bit
        tokenType = tokenType % 2;
        String tkType = null;
        boolean timeBased = false;
        if (tokenType == 0) {
            tkType = "HOTP";
        } else {
            tkType = "TOTP";
            timeBased = true;
        }
        String otpLen = null;
        // Bits 0-1 index the lengths 4, 6, 8 and 10. For example, digit 5 gives TOTP and index 1,
        // which is OTPLEN-6.
        algoCfg = algoCfg & 3; // only 2 bits
        if (algoCfg == 0) otpLen = "4";
        else if (algoCfg == 1) otpLen = "6";
        else if (algoCfg == 2) otpLen = "8";
        else if (algoCfg == 3) otpLen = "10";

        algoCfg = code[length - 2];
        algoCfg -= 48;
        // Bit 0 of the third digit is PBKD.
        int pbkdBit = algoCfg & 1; // only 1 bit
        String pinType = (pbkdBit == 0) ? "0" : "1";
        // Bit 2 switches ENC and SHA together, which matches toNumeric setting it only for AES
        // with SHA-256. When it is clear, the defaults 3DES and SHA-1 stay.
        String encType = "3DES", shaMode = "1"; // default
        int encCfg = algoCfg >> 2;
        encCfg = encCfg & 1; // only 1 bit
        encCfg = encCfg % 2;
        if (encCfg != 0) {
            encType = "AES";
            shaMode = "256"; // AES is paired with SHA-256
        }
        // Bit 1 is the RC display flag.
        encCfg = algoCfg >> 1;
        encCfg = encCfg & 1; // only 1 bit

        encCfg = encCfg % 2;
        String rcDisplay = (encCfg == 0) ? "OFF" : "ON";
        // Sections are written in the same fixed order the getters index.
        suite = "ALGO-" + tkType + ":PIN-" + pinEnabled + ":SHA-" + shaMode + ":OTPLEN-" + otpLen + ":MODE-" + mode + ":ENC-" + encType + ":PBKD-" + pinType;
        // The digits carry no time-step, so TOTP always gets TIMESTEP-30. Adding RC then gives
        // nine sections for TOTP and eight for HOTP, which are the counts at which
        // isRCDisplayEnabled requires RC as the last section.
        if (timeBased) suite += ":TIMESTEP-" + "30";
        suite += ":RC-" + rcDisplay;
        return suite;
    }

}
