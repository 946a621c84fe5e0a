/*
 * Holds a numeric encoded OTP configuration that is checked against its check digit on
 * construction, and expands it into a colon-separated suite string; static parsers read single
 * fields back out of such a suite. decode reads bit fields from the three digits before the final
 * check digit and writes fields in a fixed order: ALGO, PIN, SHA, OTPLEN, MODE, ENC, PBKD, then
 * TIMESTEP for TOTP only, then RC. The parsers find fields by position after splitting on ':' and
 * then '-', so they depend on that order; a HOTP suite has 8 fields and a TOTP suite has 9.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.token;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import unnamed.ValidationException;

public class OtpConfig
{
    /**
     * Null until decode runs; each call to decode overwrites it.
     */
    private String config = null;
    private String encodedConfig;

    public OtpConfig(String encodedConfig) throws ConfigException, ValidationException
    {
        // Throws unless the last character of the trimmed text equals the weighted check digit of
        // the characters before it; the untrimmed text is what gets stored.
        UpcaSerial.checkParameter(encodedConfig);
        this.encodedConfig = encodedConfig;
    }

    public static int getTimeStep(String suite) throws ConfigException
    {
        // The time step is fixed; the configuration string is not read.
        return 60;
    }

    public static String parseAlgo(String suite) throws ConfigException
    {
        if ((suite == null) || (suite.length() == 0))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        // split drops empty fields, so "A::B" counts as two fields. Between 7 and 9 fields are
        // accepted, and field 0 must be ALGO.
        String[] p = HexUtil.split(suite, ":");

        if ((p.length < 7) || (p.length > 9))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        p = HexUtil.split(p[0], "-");
        if (p.length != 2)
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");

        if (p[0].compareTo("ALGO") != 0)
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");

        if (p[1].compareTo("HOTP") == 0)
            return "HOTP";
        if (p[1].compareTo("TOTP") == 0)
            return "TOTP";

        throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}");
    }
    /**
     * Reads RC from the last field. A suite without RC (7 fields for HOTP, 8 for TOTP) yields
     * false when that last field has another key. At full length (8 for HOTP, 9 for TOTP) the last
     * key must be RC, or the method throws.
     */
    public static boolean parseRc(String suite) throws ConfigException
    {
        String[] p = null;
        String[] q = null;
        if ((suite == null) || (suite.length() == 0)) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
        }

        p = HexUtil.split(suite,":");

        if(p.length < 7 || p.length > 9) {
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");

        }

        // The last field must split into exactly two parts before the algorithm is known, so a
        // last field such as "PBKD-1" passes here and is judged below.
        q = HexUtil.split(p[p.length - 1],"-");

        if(q.length != 2) {
            throw new ConfigException("Expected --- RC-{OFF|ON}");
        }

        // parseAlgo splits the whole suite again and throws unless field 0 is ALGO-HOTP or
        // ALGO-TOTP.
        String algo = OtpConfig.parseAlgo(suite);
        if(algo.compareTo("TOTP") == 0) {
            if(p.length == 9) {

                if ((q[0].compareTo("RC")) != 0)
                    throw new ConfigException("Expected --- RC-{OFF|ON}");
            }

            if((q[0].compareTo("RC")) != 0)
                return false;
        }

        if(algo.compareTo("HOTP") == 0) {
            if(p.length == 8) {

                if ((q[0].compareTo("RC")) != 0)
                    throw new ConfigException("Expected --- RC-{OFF|ON}");
            }

            if((q[0].compareTo("RC")) != 0)
                return false;
        }

        // Reached only when the last key is RC; any value other than ON or OFF throws.
        if(q[1].compareTo("OFF") == 0)
            return false;
        if(q[1].compareTo("ON") == 0)
            return true;
        throw new ConfigException("Expected --- RC-{OFF|ON}");
    }

    public static int parsePbkd(String suite) throws ConfigException
    {
        if ((suite == null) || (suite.length() == 0))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        String[] p = HexUtil.split(suite, ":");
        if ((p.length < 7) || (p.length > 9))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        // Index 6 is where decode places PBKD; because split drops empty fields, an empty field
        // earlier in the suite shifts this index.
        p = HexUtil.split(p[6], "-");
        if (p.length != 2)
            throw new ConfigException("Expected --- PBKD-{0|1}");

        if (p[0].compareTo("PBKD") != 0)
            throw new ConfigException("Expected --- PBKD-{0|1}");

        if (p[1].compareTo("0") == 0)
            return 0;
        if (p[1].compareTo("1") == 0)
            return 1;

        throw new ConfigException("Expected --- PBKD-{0|1}");
    }

    public static boolean parsePin(String suite) throws ConfigException
    {
        if ((suite == null) || (suite.length() == 0))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        String[] p = HexUtil.split(suite, ":");
        if ((p.length < 7) || (p.length > 9))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        // Index 1 is the PIN field; PIN-1 gives true and PIN-0 gives false.
        p = HexUtil.split(p[1], "-");
        if (p.length != 2)
            throw new ConfigException("Expected --- PIN-{0|1}");

        if (p[0].compareTo("PIN") != 0)
            throw new ConfigException("Expected --- PIN-{0|1}");

        if (p[1].compareTo("0") == 0)
            return false;
        if (p[1].compareTo("1") == 0)
            return true;

        throw new ConfigException("Expected --- PIN-{0|1}");
    }

    /**
     * MODE is field 4. Modes 2 and 4 give true; decode writes these modes when the low bit of its
     * two mode bits is set, because the mode equals the bits plus one.
     */
    public static boolean isModeEven(String suite) throws ConfigException
    {
        if ((suite == null) || (suite.length() == 0))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        String[] p = HexUtil.split(suite, ":");
        if ((p.length < 7) || (p.length > 9))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        p = HexUtil.split(p[4], "-");
        if (p.length != 2)
            throw new ConfigException("Expected --- MODE-{1|2|3|4}");

        if (p[0].compareTo("MODE") != 0)
            throw new ConfigException("Expected --- MODE-{1|2|3|4}");

        if (p[1].compareTo("1") == 0)
            return false;
        if (p[1].compareTo("2") == 0)
            return true;
        if (p[1].compareTo("3") == 0)
            return false;
        if (p[1].compareTo("4") == 0)
            return true;

        throw new ConfigException("Expected --- MODE-{1|2|3|4}");
    }

    /**
     * Modes 3 and 4 give true; decode writes these modes when the high bit of its two mode bits is
     * set (bits 2 and 3).
     */
    public static boolean isModeHigh(String suite) throws ConfigException
    {
        if ((suite == null) || (suite.length() == 0))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        String[] p = HexUtil.split(suite, ":");
        if ((p.length < 7) || (p.length > 9))
            throw new ConfigException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");

        p = HexUtil.split(p[4], "-");
        if (p.length != 2)
            throw new ConfigException("Expected --- MODE-{1|2|3|4}");

        if (p[0].compareTo("MODE") != 0)
            throw new ConfigException("Expected --- MODE-{1|2|3|4}");

        if (p[1].compareTo("1") == 0)
            return false;
        if (p[1].compareTo("2") == 0)
            return false;
        if (p[1].compareTo("3") == 0)
            return true;
        if (p[1].compareTo("4") == 0)
            return true;

        throw new ConfigException("Expected --- MODE-{1|2|3|4}");
    }

    /**
     * Needs at least four characters; the last one, the check digit, is not read. Each digit's
     * value is its char minus 48, which maps '0' to '9' onto 0 to 9.
     */
    public String decode() throws ConfigException
    {
        int i = 0;
        String hash = "SHA-1";

        String serialNum = encodedConfig;

        int len = serialNum.length();

        char[] b = serialNum.toCharArray();

        String pinStr = "0";
        // Digit at len-4: bit 0 is PIN and bits 1 and 2 choose MODE. Digit 5 (binary 101) gives
        // PIN-1, and (5>>1)&3 = 2, which gives MODE-3.
        i = b[(len - 4)] - 48;
        if (i % 2 != 0) {
            pinStr = "1";
        }
        String modeStr = null;
        i = i >> 1 & 0x3;
        if (i == 0)
            modeStr = "1";
        else if (i == 1)
            modeStr = "2";
        else if (i == 2)
            modeStr = "3";
        else if (i == 3) {
            modeStr = "4";
        }

        String algoStr = null;
        // Digit at len-3: bit 2 chooses TOTP over HOTP, and bits 0 and 1 choose the OTP length.
        // Digit 5 has bit 2 set, so TOTP, and 5&3 = 1 gives OTPLEN-6.
        i = b[(len - 3)] - 48;
        i = i >> 2 & 0x1;
        boolean timeVal = false;
        if (i % 2 == 0)
            algoStr = "HOTP";
        else {
            algoStr = "TOTP";
            timeVal = true;
        }

        String lenStr = null;
        i = b[(len - 3)] - 48;
        i &= 3;
        if (i == 0)
            lenStr = "4";
        else if (i == 1)
            lenStr = "6";
        else if (i == 2)
            lenStr = "8";
        else if (i == 3) {
            lenStr = "10";
        }

        int pbkdTemp = 0;
        // Digit at len-2: bit 0 is PBKD, bit 1 is RC and bit 2 is the cipher; AES also switches
        // the hash to SHA-256. Digit 6 (binary 110) gives PBKD-0, RC-ON and ENC-AES.
        i = b[(len - 2)] - 48;
        pbkdTemp = i & 0x1;

        String encryption = null;
        i = i >> 2 & 0x1;
        if (i % 2 == 0) {
            encryption = "3DES";
        }
        else {
            encryption = "AES";

            hash = "SHA-256";
        }

        String rc = null;
        i = (b[(len - 2)] - 48) >> 1 & 0x1;
        if (i % 2 == 0) rc = "OFF";
        else rc = "ON";

        // The hash text goes in as it is, so "SHA-256" splits on '-' into the two parts the SHA
        // field needs.
        config = "ALGO-" + algoStr + ":PIN-" + pinStr + ":" + hash + ":" + "OTPLEN-" + lenStr + ":" + "MODE-" + modeStr + ":" + "ENC-" + encryption + ":" + "PBKD-" + pbkdTemp;

        // Only TOTP gets a TIMESTEP field, always 30, which makes 9 fields against 8 for HOTP;
        // parseRc relies on these counts.
        if ((timeVal)) {
            config += ":TIMESTEP-" + "30";
        }
        config += ":RC-" + rc;
        return this.config;
    }
}
