/*
 * Builds and checks digit strings that end in a UPC-A style check digit. The check digit weights
 * positions 1, 3, 5 and so on from the left by 3 and the others by 1, and is the amount that
 * raises the sum to a multiple of 10. makeSerial and makeSerialDefault take seed digits from a
 * DigestRandom built from the caller's salt and add the prefixes. checkSerial and checkParameter
 * recompute the check digit, and getSerialNumber extracts the nine-digit body of a 12-character
 * serial.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.token;

import unnamed.DigestRandom;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.SerialException;
import unnamed.ValidationException;

public final class UpcaSerial
{
    public static long getSerialNumber(String serial) throws ConfigException, ValidationException
    {
        if ((serial == null) || ((serial != null) && (serial.trim().equals(""))))
            throw new ConfigException("Expected UPC-A serial number but [" + serial + "] was found");

        serial = serial.trim();
        if (serial.length() != 12) {
            throw new ConfigException("Expected UPC-A serial number length [12] but [" + serial.length() + "] length was found");
        }
        // Returns characters 2 to 10, the nine digits after a two-character prefix. The check
        // digit is not verified here, and non-digit text makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(serial.substring(2, 11));
    }

    public static String makeSerial(int exponentType, byte[] salt) throws ConfigException, SerialException
    {
        String firstPrefix = "04";
        String secondPrefix = "01";
        return makeSerialFromParts(exponentType, salt, firstPrefix, secondPrefix);
    }

    private static String makeSerialFromParts(int exponentType, byte[] salt, String firstPrefix, String secondPrefix)
            throws ConfigException, SerialException
    {
        String serialStr = "";
        String seedStr = "";
        long serialLong = 0L;

        if (exponentType < 0) {
            throw new ConfigException("Expected non-negative token exponent type");
        }
        if (exponentType > 99) {
            throw new ConfigException("Expected max of 2 digits token exponent type");
        }

        // Seven bytes become 14 hex characters, at most 2^56 - 1, so parseLong always reads them
        // as a non-negative long.
        byte[] b = new byte[7];
        DigestRandom gen = new DigestRandom(salt);
        gen.nextBytes(b);
        seedStr = HexUtil.toHex(b);

        serialLong = Long.parseLong(seedStr, 16);

        // The decimal form is cut to its first nine digits; a value below 100000000 has fewer
        // digits, and substring then throws StringIndexOutOfBoundsException.
        seedStr = String.valueOf(serialLong);
        seedStr = seedStr.substring(0, 9);

        serialStr = String.valueOf(new StringBuffer().append(exponentType).append(seedStr));
        int len = serialStr.length();
        // exponentType (0 to 99) plus 9 seed digits gives 10 or 11 digits; a one-digit exponentType
        // is padded to 11 with a leading zero.
        if ((len < 10) || (len > 11)) {
            throw new SerialException("Expected minimum 10 and maximum 11 digits. Found [" + serialStr.length() + "] length for value [" + serialStr + "]");
        }

        if (len == 10) {
            serialStr = new StringBuffer().append("0").append(serialStr).toString();
        }

        // Each prefix character is parsed as a hex digit and written back in decimal, so "04" and
        // "01" add the digits 0, 4, 0 and 1 to the checksum.
        int first = Integer.parseInt(firstPrefix.substring(0, 1), 16);
        int second = Integer.parseInt(firstPrefix.substring(1), 16);
        int third = Integer.parseInt(secondPrefix.substring(0, 1), 16);
        int fourth = Integer.parseInt(secondPrefix.substring(1), 16);

        // The check digit is computed over prefix plus body, but only the original firstPrefix and
        // secondPrefix text plus the 11-digit body is returned. For example, "04"+"01"+"0"+"2"+9
        // seed digits is 4+11 digits, giving 16 characters with the check digit, not 12.
        serialStr = new StringBuffer().append(Integer.toString(first)).append(Integer.toString(second)).append(Integer.toString(third)).append(Integer.toString(fourth)).append(serialStr).toString();

        int oddSum = 0;
        int evenSum = 0;
        // Positions are counted from 1 at the left; odd positions weigh 3 and even positions weigh
        // 1.
        for (int i = 1; i <= serialStr.length(); i++)
            if ((i % 2 == 0))
                evenSum += Integer.parseInt(String.valueOf(serialStr.charAt(i - 1)));
            else oddSum += Integer.parseInt(String.valueOf(serialStr.charAt(i - 1)));
        int chkDigit = (evenSum + oddSum * 3) % 10;

        // A remainder of 0 stays 0, which keeps the check digit within 0 to 9.
        if (chkDigit != 0)
            chkDigit = 10 - chkDigit;
        serialStr = new StringBuffer().append(firstPrefix).append(secondPrefix).append(serialStr.substring(4)).append(chkDigit).toString();

        return serialStr;
    }

    public static String makeSerialDefault(byte[] salt)
            throws ConfigException, SerialException
    {
        String firstPrefix = "04";
        String secondPrefix = "01";
        // With exponentType 2 the body has 10 digits, so it is padded and starts with "02".
        int exponentType = 2;
        return makeSerialFromParts(exponentType, salt, firstPrefix, secondPrefix);
    }

    /**
     * Requires 12 characters after trimming; returns true or throws, never false.
     */
    public static boolean checkSerial(String serial) throws ConfigException, ValidationException
    {
        if ((serial == null) || ((serial != null) && (serial.trim().equals(""))))
            throw new ConfigException("Expected UPC-A serial number but [" + serial + "] was found");

        serial = serial.trim();
        if (serial.length() != 12)
        {
            throw new ConfigException("Expected UPC-A serial number length [12] but [" + serial.length() + "] length was found");
        }

        int evenSum = 0;
        int oddSum = 0;
        String n = serial.substring(0, 11);
        int input_ckDigit = Integer.parseInt(String.valueOf(serial.charAt(serial.length() - 1)));
        for (int i = 1; i <= n.length(); i++)
            if (i != 0 && i % 2 == 0)
                evenSum += Integer.parseInt(String.valueOf(n.charAt(i - 1)));
            else oddSum += Integer.parseInt(String.valueOf(n.charAt(i - 1)));
        // For "03600029145" the odd positions sum to 0+6+0+2+1+5 = 14, times 3 is 42, and the even
        // positions sum to 3+0+0+9+4 = 16. The total is 58, 58 % 10 = 8, so the check digit is 2.
        int ckDigit = (evenSum + oddSum * 3) % 10;
        if (ckDigit != 0)
            ckDigit = 10 - ckDigit;
        if (ckDigit != input_ckDigit) {
            throw new ValidationException("Input check digit [" + input_ckDigit + "] does not match for serial no. [" + n + "]" + ", computed check digit is " + "[" + ckDigit + "]");
        }
        return true;
    }

    /**
     * Same check as checkSerial, but for any length of at least one character: the last character
     * is the check digit of all those before it. Each character goes through Integer.parseInt, so
     * a non-digit throws NumberFormatException.
     */
    public static boolean checkParameter(String parametrs) throws ConfigException, ValidationException {
        if ((parametrs == null) || ((parametrs != null) && (parametrs.trim().equals("")))) {
            throw new ConfigException("Expected UPC-A Parameter but [" + parametrs + "] was found");
        }
        parametrs = parametrs.trim();

        int length = parametrs.length()-1;
        int evenSum = 0;
        int oddSum = 0;
        String n = parametrs.substring(0, length);
        int input_ckDigit = Integer.parseInt(String.valueOf(parametrs.charAt(parametrs.length() - 1)));
        for (int i = 1; i <= n.length(); i++)
            if (i != 0 && i % 2 == 0)
                evenSum += Integer.parseInt(String.valueOf(n.charAt(i - 1)));
            else oddSum += Integer.parseInt(String.valueOf(n.charAt(i - 1)));
        int ckDigit = (evenSum + oddSum * 3) % 10;
        if (ckDigit != 0)
            ckDigit = 10 - ckDigit;
        if (ckDigit != input_ckDigit) {
            throw new ValidationException("Input check digit [" + input_ckDigit + "] does not match for Parameter. [" + n + "]" + ", computed check digit is " + "[" + ckDigit + "]");
        }
        return true;
    }
}
