package unnamed;

import java.math.BigInteger;

public final class StringUtil
{
	/* The unsigned value of the bytes as exactly the given number of decimal digits (its lowest ones, zero-padded) */
	public static String toDecimalString(int digits, byte[] value)
	{
		// Keeps the lowest digits, then pads. With digits 6, the value 1234 gives "001234" and
		// 1234567 gives "234567". An empty array gives "000000".
		String s = new BigInteger(1, value).mod(BigInteger.TEN.pow(digits)).toString();
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}
}
