/*
 * The constructor reads the digit count and time step from the option string and rejects SHA256
 * and encryption type 1. activateToken checks the serial and the activation code and derives a key
 * from them and a five-byte salt drawn from rnd. It returns a Device that holds the key, the salt
 * in hex, the initial counter and the time step.
 */
package unnamed;

import com.selvetor.client.stmAuthSDK.Device;
import com.selvetor.client.stmAuthSDK.STCredentialEngine;
import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;
import com.selvetor.client.stmAuthSDK.exceptions.SystemErrorException;
import com.selvetor.client.stmAuthSDK.exceptions.UPCAException;
import com.selvetor.client.stmAuthSDK.util.ActivationCodeParser;
import com.selvetor.client.stmAuthSDK.util.UPCA;
import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;

/*
 * Time-based credential engine configured from an option string of the form
 * ALGO-TOTP:PIN-x:SHA-x:OTPLEN-x:MODE-x:ENC-x:PBKD-x[:TIMESTEP-x][:RC-x]
 */
public final class TotpDevice implements STCredentialEngine
{
	private int digits;
	private int timeStep;

	public TotpDevice(String config, int mode) throws AlgorithmNotSupportedException, BadParameterException {
		digits = ActivationCodeParser.getOTPLength(config);
		if(ActivationCodeParser.getSHAMode(config).equals("SHA256")) {
			throw new AlgorithmNotSupportedException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
		}
		if(ActivationCodeParser.getEncType(config) == 1) {
			throw new AlgorithmNotSupportedException("AES IS NOT SUPPORTED IN THIS VERSION.");
		}
		ActivationCodeParser.getPinType(config);
		// Without a TIMESTEP option the step is 30.
		timeStep = config.indexOf("TIMESTEP") < 0 ? 30 : ActivationCodeParser.getTimeStep(config);
	}

	@Override
	public final Device activateToken(String userID, String activationCode, String rnd) throws BadParameterException, SystemErrorException {
		return activateToken(userID, activationCode, rnd, false);
	}

	@Override
	public final Device activateToken(String userID, String activationCode, String rnd, boolean migration) throws BadParameterException, SystemErrorException {
		// Only rnd is checked here; a null userID or activationCode fails with a
		// NullPointerException or inside the calls below.
		if((rnd == null) || (rnd.length() == 0))
			throw new BadParameterException("User Event RND is NULL or empty");

		// A 16-character userID yields its characters 4 through 14, eleven characters, which are
		// passed to UPCA.addCheckDigit; a userID of any other length is used as the serial
		// unchanged.
		String serialNo = userID.length() == 16 ? UPCA.addCheckDigit(userID.substring(4, 15)) : userID;
		try {
			UPCA.verifySerialNo(serialNo);
			UPCA.verifyCheckDigit(activationCode);
		} catch(UPCAException e) {
			throw new BadParameterException(e.getMessage());
		}
		long counter = UPCA.getInitialEventCounter(serialNo);

		byte[] saltBytes = new byte[5];
		// rnd.getBytes encodes with the platform default charset.
		new DigestRandom(rnd.getBytes()).fillBytes(saltBytes);
		byte[] key = TokenActivationEngine.deriveKey(serialNo, activationCode, saltBytes);

		return new Device(1, key, digits, 1, activationCode, userID, HexUtil.toHex(saltBytes), counter, timeStep, "2.0.1.5", migration);
	}
}
