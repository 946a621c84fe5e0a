/*
 * Builds a credential engine from a colon-separated option string and turns a user ID, an
 * activation code and a random string into a Device. The constructor checks the ALGO, SHA, OTPLEN,
 * ENC and PBKD fields and the optional RC field; only SHA-1 with 3DES succeeds. Activation
 * normalizes the serial number, checks it and the activation code, draws a 5-byte salt from a
 * DigestRandom seeded with the random string, and passes them to deriveKey.
 */
package unnamed;

import com.selvetor.client.stmAuthSDK.Device;
import com.selvetor.client.stmAuthSDK.STCredentialEngine;
import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;
import com.selvetor.client.stmAuthSDK.util.UPCA;
import com.sdk.mobilesofttoken.client.stmAuthSDK.kdf.Pbkdf2;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;

/*
 * Credential engine configured from an option string of the form
 * ALGO-x:PIN-x:SHA-x:OTPLEN-x:MODE-x:ENC-x:PBKD-x[:RC-x]
 */
public final class TokenActivationEngine implements STCredentialEngine
{
	/**
	 * Defaults that apply until a valid option string sets them.
	 */
	private int digits = 8;
	private int shaVersion = 1;
	private int algorithm = 0;
	private String config = null;
	private int mode = 9;
	private int rc = 0;

	public TokenActivationEngine(String config, int mode) throws AlgorithmNotSupportedException, BadParameterException {
		this.mode = mode;
		if(config == null || config.length() == 0) {
			throw new BadParameterException("Expected ---" + " " + "ALGO-{HOTP|TOTP}" + ":" + "PIN-{0|1}" + ":" + "SHA-{1|256}" + ":" + "OTPLEN-{4|6|8|10}" + ":" + "MODE-{1|2|3|4}"+ ":" + "ENC-{3DES|AES}"+ ":" + "PBKD-{0|1}");
		}
		
		String[] arrayParts = HexUtil.split(config, ":");
		// Seven fields are required and an eighth, RC, is optional; for example
		// "ALGO-TOTP:PIN-1:SHA-1:OTPLEN-6:MODE-2:ENC-3DES:PBKD-0" gives algorithm 1, 6 digits and
		// rc 0.
		if((arrayParts.length < 7) || (arrayParts.length > 8)) {
			throw new BadParameterException("Expected ---" + " " + "ALGO-{HOTP|TOTP}" + ":" + "PIN-{0|1}" + ":" + "SHA-{1|256}" + ":" + "OTPLEN-{4|6|8|10}" + ":" + "MODE-{1|2|3|4}"+ ":" + "ENC-{3DES|AES}"+ ":" + "PBKD-{0|1}");
		}

		String[] algArray = HexUtil.split(arrayParts[0], "-");
		if(algArray.length != 2) {
			throw new BadParameterException("Expected ---" + " " + "ALGO-{HOTP|TOTP}");
		}
		if(algArray[0].compareTo("ALGO") != 0) {
			throw new BadParameterException("Expected ---" + " " + "ALGO-{HOTP|TOTP}");
		}
		if(algArray[1].compareTo("HOTP") == 0) {
			algorithm = 0;
		} else if(algArray[1].compareTo("TOTP") == 0) {
			algorithm = 1;
		} else {
			throw new BadParameterException("Expected ---" + " " + "ALGO-{HOTP|TOTP}");
		}
		
		// Positions 1 and 4 (PIN and MODE) are not examined; the mode used is the constructor
		// argument.
		String[] shaArray = HexUtil.split(arrayParts[2], "-");
		if(shaArray.length != 2) {
			throw new BadParameterException("Expected ---" + " " + "SHA-{1|256}");
		}

		if(shaArray[0].compareTo("SHA") != 0) {
			throw new BadParameterException("Expected ---" + " " + "SHA-{1|256}");
		}
		// Every later field is parsed only inside the SHA-1 branch, since SHA-256 is rejected
		// outright.
		if(shaArray[1].compareTo("1") == 0) {
			shaVersion = 1;
			String[] digArray = HexUtil.split(arrayParts[3], "-");
			if(digArray.length != 2) {
				throw new BadParameterException("Expected ---" + " " + "OTPLEN-{4|6|8|10}");
			}

			if(digArray[0].compareTo("OTPLEN") != 0) {
				throw new BadParameterException("Expected ---" + " " + "OTPLEN-{4|6|8|10}");
			}
			if(digArray[1].compareTo("4") == 0) {
				digits = 4;
			} else if(digArray[1].compareTo("6") == 0) {
				digits = 6;
			} else if(digArray[1].compareTo("8") == 0) {
				digits = 8;
			} else if(digArray[1].compareTo("10") == 0) {
				digits = 10;
			} else {
				throw new BadParameterException("Expected ---" + " " + "OTPLEN-{4|6|8|10}");
			}
			
			String[] encArray = HexUtil.split(arrayParts[5], "-");
			if(encArray.length != 2) {
				throw new BadParameterException("Expected ---" + " " + "ENC-{3DES|AES}");
			}

			if(encArray[0].compareTo("ENC") != 0) {
				throw new BadParameterException("Expected ---" + " " + "ENC-{3DES|AES}");
			}
			if(encArray[1].compareTo("3DES") == 0) {
				if(shaVersion == 256) {
					throw new BadParameterException("ENC-3DES is supported only with SHA-1");
				}
			} else if(encArray[1].compareTo("AES") == 0) {
				if(shaVersion == 1) {
					throw new BadParameterException("ENC-AES is supported only with SHA-256");
				}
				throw new AlgorithmNotSupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
			} else {
				throw new BadParameterException("Expected ---" + " " + "ENC-{3DES|AES}");
			}

			String[] pbkdArray = HexUtil.split(arrayParts[6], "-");
			if(pbkdArray.length != 2) {
				throw new BadParameterException("Expected ---" + " " + "PBKD-{0|1}");
			}

			if(pbkdArray[0].compareTo("PBKD") != 0) {
				throw new BadParameterException("Expected ---" + " " + "PBKD-{0|1}");
			}
			// The PBKD value is only checked, not stored.
			if((pbkdArray[1].compareTo("0") != 0) && (pbkdArray[1].compareTo("1") != 0)) {
				throw new BadParameterException("Expected ---" + " " + "PBKD-{0|1}");
			}
			
			if(arrayParts.length == 8){
				String[] rcArray = HexUtil.split(arrayParts[7], "-");
				if(rcArray.length != 2) {
					throw new BadParameterException("Expected ---" + " " + "RC-{OFF|ON}");
				}

				if(rcArray[0].compareTo("RC") != 0) {
					throw new BadParameterException("Expected ---" + " " + "RC-{OFF|ON}");
				}

				if(rcArray[1].compareTo("OFF") == 0) {
					rc = 0;
				} else if(rcArray[1].compareTo("ON") == 0) {
					rc = 1;
				} else {
					throw new BadParameterException("Expected ---" + " " + "RC-{OFF|ON}");
				}
			}
			
			// config is kept only after every check passes.
			this.config  = config;
		} else if(shaArray[1].compareTo("256") == 0) {
			shaVersion = 256;
			throw new AlgorithmNotSupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
		} else {
			throw new BadParameterException("Expected ---" + " " + "SHA-{1|256}");
		}
	}

	/*
	 * Derives a 20-byte key by PBKDF2 over the activation code and a device random,
	 * salted with the serial number, and returns the resulting Device.
	 */
	@Override
	public final Device activateToken(String userID, String activationCode, String rnd) throws BadParameterException, SystemErrorException {
		return activateToken(userID, activationCode, rnd, false);
	}

	@Override
	public final Device activateToken(String userID, String activationCode, String rnd, boolean migration) throws BadParameterException, SystemErrorException {
		if((rnd ==null) || (rnd.length()==0))
			throw new BadParameterException("User Event RND is NULL or empty");

		String serialNo = userID;

		// A 16-character ID is reduced to its characters 4 to 14 plus a computed UPC-A check
		// digit; IDs of other lengths are used as they are.
		if(userID.length() == 16)
		{
			String baseSerial = userID.substring(4,15);
			int firstSum = 0, secondSum = 0;
			for(int i=1; i<=baseSerial.length(); i++)
			{
				// Odd positions count three times and even positions once. For "00000000001" the
				// sums are 1 and 0, so 3 % 10 = 3 and the check digit is 7, giving "000000000017";
				// a non-digit character throws NumberFormatException.
				if(i%2 == 0) secondSum += Integer.parseInt(String.valueOf(baseSerial.charAt(i-1)));
				else  firstSum += Integer.parseInt(String.valueOf(baseSerial.charAt(i-1)));
			}
			int checkDigit = (3 * firstSum + secondSum) % 10;
			if(checkDigit != 0) checkDigit = (10 - checkDigit);
			serialNo = new StringBuffer(baseSerial).append(checkDigit).toString();

		}

		try
		{
			UPCA.verifySerialNo(serialNo);
		}
		catch(UPCAException e)
		{
			throw new BadParameterException(e.getMessage());
		}

		try
		{
			UPCA.verifyCheckDigit(activationCode);
		}
		catch(UPCAException e)
		{
			throw new BadParameterException(e.getMessage());
		}

		long counter = 0;
		try
		{
			counter = UPCA.getInitialEventCounter(serialNo);
		}
		catch(BadParameterException e)
		{
			throw new BadParameterException("-- [" + e.getMessage() + "] --");
		}

		byte [] saltBytes = new byte[5];
		// The same rnd string always yields the same 5 salt bytes, all taken from the first digest
		// block.
		new DigestRandom(rnd.getBytes()).fillBytes(saltBytes);

		if(saltBytes.length == 0)
			throw new SystemErrorException("Unable to generate Device RND");

		// Text form of the salt that the Device stores.
		String stringSalt = HexUtil.toHex(saltBytes);

		byte [] key = deriveKey(serialNo, activationCode, saltBytes);

		return new Device(algorithm, key, digits, shaVersion, activationCode, userID, stringSalt, counter, 0, "2.0.1.5", migration);
	}

	/**
	 * Returns 20 bytes from Pbkdf2, cut or zero-padded by copyOf.
	 */
	static byte[] deriveKey(String serialNo, String activationCode, byte[] salt) {
		byte[] pwd = activationCode.getBytes();
		byte[] saltArr = serialNo.getBytes();

		// The activation code bytes followed by the random salt bytes form the first Pbkdf2
		// argument, and the serial number bytes are passed as its salt.
		byte[] pwdSalt = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, pwdSalt, 0, pwd.length); 
		System.arraycopy(salt, 0, pwdSalt, pwd.length, salt.length); 

		// The first digit of the serial number selects the iteration count
		int selectOption = Integer.parseInt(serialNo.substring(0,1));
		// A first digit of 3 to 9 falls back to option 0, so it gets 5000 iterations; a non-digit
		// first character throws NumberFormatException.
		if(selectOption<0 || selectOption>2)
			selectOption = 0;
		int iterations = 5000;
		if(selectOption == 0)
			iterations = 5000;
		else if(selectOption == 1)
			iterations = 500;
		else if(selectOption == 2)
			iterations = 50;

		Pbkdf2 pbkd = new Pbkdf2(pwdSalt, saltArr, iterations);

		return java.util.Arrays.copyOf(pbkd.deriveKey(20), 20);
	}
}
