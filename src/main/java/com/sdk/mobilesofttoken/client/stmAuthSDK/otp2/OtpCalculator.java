package com.sdk.mobilesofttoken.client.stmAuthSDK.otp2;

import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;

/**
 * OtpCalculator calculates a one time passcode based on key and counter.
 * 
 * 
 */
public final class OtpCalculator {

	/**
	 * Indexed by digit count, 0 to 10. A returnDigits above 10 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final long[]	DIGITS_POWER	= { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L };

	/**
	 * Digit d doubled with its digits summed. For example, 7 gives 14, which gives 1 + 4 = 5.
	 */
	private static final int[]	doubleDigits	= { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9, 10 };

	/**
	 * Generates a one-time passcode based on the given secret key,
	 * counter and certain optional parameters.
	 * 
	 * @param key the secret seed used to calculate the one time passcode.
	 * 
	 * @param counter the counter to base this calculation on
	 * 
	 * @param returnDigits the number of digit for the result.
	 * 
	 * @param addChecksum determines if a checksum digit should be appended to
	 *            the one time passcode
	 * 
	 * @param truncationOffset the offset into the OTP calculation to begin
	 *            truncation. If this value is out of range, the offset is
	 *            taken from the last byte of the hash.
	 * 
	 * @return the generated one time passcode, or null when the HMAC fails.
	 */
	
	public static String generateOtp(byte[] key, long counter, int returnDigits, boolean addChecksum, int truncationOffset) {

		// Final string length: returnDigits plus one when a checksum digit is appended.
		int checksumDigits = returnDigits;
		if( addChecksum )
		{
			checksumDigits ++;
		}
		String result = null;

		// counter is 8 bytes in length, big-endian
		byte[] bctr = new byte[8];
		for (int i = bctr.length - 1; i >= 0; i--) {
			bctr[i] = (byte) (counter & 0xff);
			counter >>= 8;
		}
		
		byte hash[] = hmac( key, bctr );
		if (hash == null) return null;
		
	

		// put selected bytes into result int
		int offset = hash[hash.length - 1] & 0xf;

		// Values up to hash.length - 5 keep the four bytes read below inside the hash.
		if ( (truncationOffset >= 0) && (truncationOffset < (hash.length - 4)) )
			offset = truncationOffset;

		// The top bit is masked so the 31-bit value is non-negative.
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

		// For example, a binary value of 1284755224 with 6 digits gives 755224.
		long otp = binary % DIGITS_POWER[returnDigits];
		if (addChecksum) 
		{
			otp = (otp * 10) + calcChecksum(otp, returnDigits);
		}

		result = Long.toString(otp);
		// Leading zeros are kept. For example, 4321 with 6 digits gives "004321".
		while (result.length() < checksumDigits) 
		{
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Calculates the checksum using the credit card algorithm. This algorithm
	 * has the advantage that it detects any single mistyped digit and any
	 * single transposition of adjacent digits.
	 * 
	 * @param num the number to calculate the checksum for
	 * 
	 * @param digits number of significant places in the number
	 * 
	 * @return the checksum of num
	 */
	private static int calcChecksum(long num, int digits) {
		boolean doubleDigit = true;
		int total = 0;
		// Starts at the rightmost digit, and that digit is the one doubled.
		while (0 < digits--) {
			int digit = (int) (num % 10);
			num /= 10;
			if (doubleDigit) {
				digit = doubleDigits[digit];
			}
			total += digit;
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		if (result > 0) {
			result = 10 - result;
		}
		return result;
	}

	
	/**
	 * Any failure, including a null or empty key, returns null, which generateOtp passes on as its
	 * result.
	 */
	private static byte [] hmac(byte [] Key,byte [] Text) {
		
	HmacSha1 hmac = null;
	try{
		hmac = new HmacSha1();
		hmac.init(new KeyParam(Key, 0, Key.length, "RAW"));
		hmac.update(Text, 0, Text.length);

		return hmac.doFinal();
		}
	catch(Exception ev){
		return null;
	}
		
	
	}
}
