package com.selvetor.client.stmAuthSDK.util;

import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.LogicalException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;

import unnamed.StringUtil;

/**
 * Utility class for operations specific to the UPC-A serial number format.
 * <b>UPC-A Specification</b>
 * <ul>
 * <li>&nbsp;&nbsp;The first two digits of the serial number comprise the
 * token type / exponent.<br>
 * <li>&nbsp;&nbsp;The last digit is a check digit generated using a MOD10
 * checksum in which the odd-positioned digits are weighted by three.<br>
 * <li>&nbsp;&nbsp;The remaining digits are the initial event counter, 9
 * digits long.<br>
 * </ul>
 */
public final class UPCA {

	/**
	 * Default private constructor. This class is not meant to be instantiated,
	 * so the constructor is private to prevent initialization of object
	 * instances.
	 */
	private UPCA() {
	}

	/**
	 * Appends a check digit to the end of an input string used to generate a
	 * UPC-A formatted serial number.
	 * 
	 * @param serialNo
	 *            the UPC-A serial number without the final check digit
	 * @return the UPC-A formatted serial number including the check digit
	 * @throws BadParameterException
	 *             if this is invoked with a <code>null</code> or empty input
	 */
	public static String addCheckDigit(String serialNo)
			throws BadParameterException {
		// A null, empty or all-whitespace input is rejected; any non-digit character later makes
		// Integer.parseInt throw NumberFormatException.
		if ((serialNo != null)
				&& (!(((serialNo != null) && (serialNo.trim().equals(""))))))
			;
		else {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A Parameter but [").append(serialNo)
					.append("] was found").toString());
		}

		int oddInputChecksum = 0;
		int evenInputChecksum = 0;
		for (int allDigits = 1; allDigits <= serialNo.length(); allDigits++)
			if ((allDigits % 2) == 0)
				evenInputChecksum += Integer.parseInt(String.valueOf(serialNo
						.charAt(allDigits - 1)));
			else
				oddInputChecksum += Integer.parseInt(String.valueOf(serialNo
						.charAt(allDigits - 1)));

		// Positions are counted from 1, so odd positions carry weight three. Example:
		// "03600029145" gives odd sum 14 and even sum 9, 14*3+9=51, 51%10=1, check digit 10-1=9.
		int checkDigit = (oddInputChecksum * 3 + evenInputChecksum) % 10;
		// A remainder of zero must stay zero; subtracting it from 10 would give the two-character
		// digit "10".
		if (checkDigit != 0)
			checkDigit = 10 - checkDigit;
		StringBuffer upcA = new StringBuffer(String.valueOf(serialNo))
				.append(checkDigit);
		return upcA.toString();
	}

	/**
	 * Generates a UPC-A formatted serial number based on the input exponent and
	 * byte value.
	 * 
	 * @param exponent
	 *            an integer representation of the OTP exponent to attach to the
	 *            generated serial number
	 * @param value
	 *            the byte value to use in generating the serial number
	 * @return the generated UPC-A formatted serial number
	 * @throws BadParameterException
	 *             if the exponent is less than 0 or if its length exceeds 2
	 * @throws LogicalException
	 *             if the exponent and counter together have a length less than
	 *             10 or greater than 11
	 */
	public static String generateSerialNo(int exponent, byte[] value)
			throws BadParameterException, LogicalException {
		if (exponent < 0) {
			throw new BadParameterException(
					"Expected non-negative token exponent type");
		} else if (exponent > 99) {
			throw new BadParameterException(
					"Expected max of 2 digits token exponent type");
		}

		// The counter is formatted as a nine-digit decimal string and the exponent is prefixed
		// without padding, so a one-digit exponent yields 10 characters and a two-digit one yields
		// 11.
		String initialEventCounter = StringUtil.toDecimalString(9, value);
		initialEventCounter = String.valueOf(new StringBuffer(String.valueOf(
				exponent)).append(initialEventCounter).toString());
		final int minimumLength = 10;
		final int maximumLength = 11;
		// Any other length means the counter string did not come out at nine digits, and the
		// result could not be a 12-digit UPC-A number.
		if ((initialEventCounter.length() < minimumLength)
				|| (initialEventCounter.length() > maximumLength)) {
			throw new LogicalException(new StringBuffer(
					"Expected minimum ")
					.append(minimumLength)
					.append(" and maximum ")
					.append(maximumLength)
					.append(" digits. Found [")
					.append(initialEventCounter.length())
					.append("] length for value [")
					.append(initialEventCounter).append("]").toString());
		}
		// Padding keeps the exponent at positions 1 to 2 and the counter at 3 to 11, which is
		// where getInitialEventCounter reads it back.
		if (initialEventCounter.length() == 10)
			/**
			 * pad with a leading 0 to 11 digits before the checksum
			 */
			initialEventCounter = new StringBuffer("0").append(
					initialEventCounter).toString();

		int oddCount = 0;
		int evenCount = 0;
		// The weighting is the same as in addCheckDigit; the result is always 11 digits plus the
		// check digit.
		for (int allDigits = 1; allDigits <= initialEventCounter.length(); allDigits++)
			if ((allDigits % 2) == 0) {
				evenCount += Integer.parseInt(String
						.valueOf(initialEventCounter.charAt(allDigits - 1)));
			} else {
				oddCount += Integer.parseInt(String
						.valueOf(initialEventCounter.charAt(allDigits - 1)));
			}

		int checkDigit = (oddCount * 3 + evenCount) % 10;
		if (checkDigit != 0)
			checkDigit = 10 - checkDigit;
		StringBuffer upcA = new StringBuffer(String.valueOf(initialEventCounter))
				.append(checkDigit);
		return upcA.toString();
	}
	
	/**
	 * Generates a UPC-A formatted serial number based on the input exponent and
	 * byte value, prefixed with the manufacturer and hardware codes.
	 * 
	 * @param exponent
	 *            an integer representation of the OTP exponent to attach to the
	 *            generated serial number
	 * @param value
	 *            the byte value to use in generating the serial number
	 * @param manufactory
	 *            the manufacturer code in hexadecimal
	 * @param hardware
	 *            the hardware code in hexadecimal
	 * @return the generated serial number
	 * @throws BadParameterException
	 *             if the exponent is less than 0 or if its length exceeds 2
	 * @throws LogicalException
	 *             if the exponent and counter together have a length less than
	 *             10 or greater than 11
	 */
	public static String generateSerialNo(int exponent, byte[] value,
			String manufactory, String hardware)
			throws BadParameterException, LogicalException {

		if (exponent < 0) {
			throw new BadParameterException(
					"Expected non-negative token exponent type");
		} else if (exponent > 99) {
			throw new BadParameterException(
					"Expected max of 2 digits token exponent type");
		}

		// Validation and padding match the two-argument overload, so the counter here is always 11
		// digits.
		String initialEventCounter = StringUtil.toDecimalString(9, value);
		initialEventCounter = String.valueOf(new StringBuffer(String.valueOf(
				exponent)).append(initialEventCounter).toString());
		final int minimumLength = 10;
		final int maximumLength = 11;
		if ((initialEventCounter.length() < minimumLength)
				|| (initialEventCounter.length() > maximumLength)) {
			throw new LogicalException(new StringBuffer(
					"Expected minimum ")
					.append(minimumLength)
					.append(" and maximum ")
					.append(maximumLength)
					.append(" digits. Found [")
					.append(initialEventCounter.length())
					.append("] length for value [")
					.append(initialEventCounter).append("]").toString());
		}
		if (initialEventCounter.length() == 10)
			/**
			 * pad with a leading 0 to 11 digits before the checksum
			 */
			initialEventCounter = new StringBuffer("0").append(
					initialEventCounter).toString();

		int oddCount = 0;
		int evenCount = 0;

		/**
		 * hexadecimal manufacturer and hardware digits converted to decimal
		 */

		String mid = Integer
				.toString(Integer.parseInt(manufactory.substring(0, 1), 16));
		// Each code is read as one leading hex digit and a hex remainder; every part is rewritten
		// in decimal only for the checksum. Example: "A1" becomes "10" and "1", so the checksum
		// input gains three digits rather than two.
		String m2 = Integer
				.toString(Integer.parseInt(manufactory.substring(1), 16));
		String h1 = Integer
				.toString(Integer.parseInt(hardware.substring(0, 1), 16));
		String h2 = Integer
				.toString(Integer.parseInt(hardware.substring(1), 16));

		// The checksum covers the decimal form, so its digit positions shift whenever a hex digit
		// is A to F.
		StringBuffer str = new StringBuffer(String.valueOf(mid))
				.append(m2)
				.append(h1).append(h2).append(initialEventCounter);

		for (int allDigits = 1; allDigits <= str.length(); allDigits++)
			if ((allDigits % 2) == 0) {
				evenCount += Integer.parseInt(String.valueOf(str
						.charAt(allDigits - 1)));
			} else {
				oddCount += Integer.parseInt(String.valueOf(str
						.charAt(allDigits - 1)));
			}

		int checkDigit = (oddCount * 3 + evenCount) % 10;
		if (checkDigit != 0)
			checkDigit = 10 - checkDigit;

		// The returned string carries the codes in their original hex form, not the decimal form
		// the check digit was computed over.
		StringBuffer uaid = new StringBuffer(String.valueOf(manufactory))
				.append(hardware).append(initialEventCounter).append(checkDigit);

		return uaid.toString();
	}

	/**
	 * Extracts the initial event counter value from the input UPC-A serial
	 * number.
	 * 
	 * @param serialNo
	 *            the UPC-A formatted serial number
	 * @return the initial event counter value
	 * @throws BadParameterException
	 *             if the input serial number is <code>null</code>, empty, or if
	 *             its length is not 12
	 */
	public static long getInitialEventCounter(String serialNo)
			throws BadParameterException {
		/**
		 * verify input check
		 */
		if ((serialNo != null)
				&& (!(((serialNo != null) && (serialNo.trim().equals(""))))))
			;
		else {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A serial number but [").append(serialNo)
					.append("] was found").toString());
		}
		// Surrounding whitespace is ignored, so " 123456789012 " is accepted as 12 digits.
		String upcA = serialNo.trim();
		if (upcA.length() != 12) {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A serial number length [").append(12)
					.append("] but [").append(upcA.length())
					.append("] length was found").toString());
		}

		// Characters 3 to 11 hold the counter, after the two exponent digits and before the check
		// digit; leading zeros are dropped by parseLong.
		return Long.parseLong(upcA.substring(2, 11));
	}

	/**
	 * Verifies a UPC-A formatted check digit.
	 * 
	 * @param serialNo
	 *            the UPC-A serial number
	 * @return <code>true</code> if the verification passed
	 * @throws BadParameterException
	 *             if the input serial number is <code>null</code> or has a
	 *             length of 0
	 * @throws UPCAException
	 *             if the input check digit does not match the check digit
	 *             computed using the UPC-A algorithm
	 */
	public static boolean verifyCheckDigit(String serialNo)
			throws BadParameterException, UPCAException {
		/**
		 * verify input check
		 */
		if ((serialNo != null)
				&& (!(((serialNo != null) && (serialNo.trim().equals(""))))))
			;
		else {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A Parameter but [").append(serialNo)
					.append("] was found").toString());
		}

		// Unlike verifySerialNo, no length is enforced; the last character is always the check
		// digit and everything before it is weighted.
		String upcA = serialNo.trim();
		int checkIndex = upcA.length() - 1;
		String value = upcA.substring(0, checkIndex);
		int inputCheckDigit = Integer.parseInt(String.valueOf(upcA
				.charAt(checkIndex)));

		int oddCount = 0;
		int evenCount = 0;
		// The allDigits == 0 test can never be true because the loop starts at 1; odd positions
		// alone take weight three.
		for (int allDigits = 1; allDigits <= value.length(); allDigits++)
			if ((allDigits == 0)
					|| ((allDigits % 2) != 0)) {
				oddCount += Integer.parseInt(String.valueOf(value
						.charAt(allDigits - 1)));
			} else {
				evenCount += Integer.parseInt(String.valueOf(value
						.charAt(allDigits - 1)));
			}

		int chkDigit = (oddCount * 3 + evenCount) % 10;
		if (chkDigit != 0)
			chkDigit = 10 - chkDigit;
		// A mismatch throws instead of returning false, so callers only ever see true.
		if (chkDigit != inputCheckDigit) {
			throw new UPCAException(new StringBuffer(
					"Input check digit [").append(inputCheckDigit)
					.append("] does not match for Parameter. [").append(value)
					.append("], computed check digit is [").append(chkDigit)
					.append("]").toString());
		} else {
			/**
			 * verify successfully return true
			 */
			return true;
		}
	}

	/**
	 * Verifies the check digit of a UPC-A serial number.
	 * 
	 * @param serialNo
	 *            the UPC-A serial number
	 * @return <code>true</code> if the verification passed
	 * @throws BadParameterException
	 *             if the input serial number is <code>null</code>, has a length
	 *             of 0, or has a length of not 12
	 * @throws UPCAException
	 *             if the input check digit does not match the check digit
	 *             computed using the UPC-A algorithm
	 */
	public static boolean verifySerialNo(String serialNo)
			throws BadParameterException, UPCAException {
		/**
		 * verify input check
		 */
		if ((serialNo != null)
				&& (!(((serialNo != null) && (serialNo.trim().equals(""))))))
			;
		else {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A serial number but [").append(serialNo)
					.append("] was found").toString());
		}

		String upcA = serialNo.trim();
		// The length is fixed at 12, so the check digit is always at index 11.
		if (upcA.length() != 12) {
			throw new BadParameterException(new StringBuffer(
					"Expected UPC-A serial number length [").append(12)
					.append("] but [").append(upcA.length())
					.append("] length was found").toString());
		}
		final int checkIndexParameter = 11;
		String value = upcA.substring(0, checkIndexParameter);

		int inputCheckDigit = Integer.parseInt(String.valueOf(upcA
				.charAt(checkIndexParameter)));

		int oddCount = 0;
		int evenCount = 0;
		for (int allDigits = 1; allDigits <= value.length(); allDigits++)
			if ((allDigits == 0)
					|| ((allDigits % 2) != 0)) {
				oddCount += Integer.parseInt(String.valueOf(value
						.charAt(allDigits - 1)));
			} else {
				evenCount += Integer.parseInt(String.valueOf(value
						.charAt(allDigits - 1)));
			}

		int chkDigit = (oddCount * 3 + evenCount) % 10;
		if (chkDigit != 0)
			chkDigit = 10 - chkDigit;
		if (chkDigit != inputCheckDigit) {
			throw new UPCAException(new StringBuffer(
					"Input check digit [").append(inputCheckDigit)
					.append("] does not match for serial no. [").append(value)
					.append("], computed check digit is [").append(chkDigit)
					.append("]").toString());
		} else {
			/**
			 * verify successfully return true
			 */
			return true;
		}
	}
}
