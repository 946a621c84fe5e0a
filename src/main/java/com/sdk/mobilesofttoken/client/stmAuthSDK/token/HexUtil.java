/*
 * Converts bytes and longs to hexadecimal text and splits strings on a set of separator
 * characters, with no shared state. toHex and toHexBytes both write two hex characters per byte,
 * high nibble first: toHex as an uppercase String, toHexBytes as lowercase ASCII bytes.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.token;

import java.util.Vector;

public final class HexUtil
{
    static final byte[] HEX_DIGITS = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };

    /**
     * Maps 0 to 9 onto '0' to '9' and other values onto letters counted from 'a', so 10 to 15 give
     * 'a' to 'f'; callers mask to four bits first.
     */
    private static char toHexChar(int i)
    {
        if ((i >= 0) && (i <= 9)) {
            return (char)(i + 48);
        }
        return (char)(i - 10 + 97);
    }

    public static String toHex(byte[] s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++)
        {
          byte b = s[i];
          // The unsigned shift and the 0xF mask drop the sign-extended high bits, so byte -1 gives
          // 15 and 15, which is appended as "FF".
          sb.append(new StringBuffer().append(toHexChar(b >>> 4 & 0xF)).append(toHexChar(b & 0xF)).toString().toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] toHexBytes(long l)
    {
    long mask = -1L;

    long ll = l & mask;

    byte[] s = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    for (int i = 0; i < s.length; i += 2)
    {
       // Each pass takes the top byte of ll and then shifts ll left by 8, so the 16 bytes run most
       // significant first; 0x1A gives fourteen '0' bytes followed by '1' and 'a'.
       long lll = ll & mask << 56;

       byte b = (byte)(lll >> 56);

       byte b2 = (byte)(b & 0xF);
       byte b1 = (byte)(b >> 4 & 0xF);

       if (b1 > 9)
           b1 = (byte)(b1 + 39);
       b1 = (byte)(b1 + 48);

       if (b2 > 9)
           b2 = (byte)(b2 + 39);
       b2 = (byte)(b2 + 48);

       s[i] = (byte)(b1 & 0xFF);
       s[(i + 1)] = (byte)(b2 & 0xFF);
       ll <<= 8;
    }

     return s;
     }

    public static String[] split(String s, String sep)
    {
        Vector v = new Vector();
        char[] c = s.toCharArray();
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < c.length; i++)
        {
            // sep is a set of single characters. Runs of separators produce no empty tokens, so
            // split("a::b", ":") gives ["a", "b"].
            if (sep.indexOf(c[i]) != -1)
            {
                if (temp.length() <= 0) continue;
                v.addElement(temp.toString()); temp.setLength(0);
            } else {
                temp.append(c[i]);
            }
        }

        if (temp.length() > 0) v.addElement(temp.toString());
        String[] a = new String[v.size()];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = ((String)v.elementAt(i));
        }
        return a;
    }
}
