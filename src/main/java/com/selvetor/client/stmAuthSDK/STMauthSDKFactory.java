/*
 * Checks the activation code length and the config string, then chooses the engine from the first
 * config field alone. ALGO-HOTP gives a TokenActivationEngine and ALGO-TOTP gives a TotpDevice.
 * Each receives the full config and the code length.
 */
package com.selvetor.client.stmAuthSDK;

import com.selvetor.client.stmAuthSDK.exceptions.AlgorithmNotSupportedException;
import com.selvetor.client.stmAuthSDK.exceptions.BadParameterException;

import com.sdk.mobilesofttoken.client.stmAuthSDK.token.HexUtil;
import unnamed.TokenActivationEngine;
import unnamed.TotpDevice;

public class STMauthSDKFactory
{
	public static STCredentialEngine getInstance(String strConfig, int iActivationCodeLength) throws AlgorithmNotSupportedException, BadParameterException
	{
		String[] strParams;
		// Only lengths 9 to 12 pass; for example, 8 or 13 throws.
		if ((iActivationCodeLength < 9) || (iActivationCodeLength > 12))
			throw new BadParameterException("Expected --- Activation Code length range 9-12 digits");
		String[] algoParam;
		if ((strConfig == null) || (strConfig.length() == 0))
		{
			// The default config has eight fields and skips the 7-to-9 field-count check that a
			// supplied config must pass.
			strConfig = "ALGO-TOTP:PIN-1:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:TIMESTEP-30";
			strParams = HexUtil.split(strConfig, ":");
		}
		else
		{
			strParams = HexUtil.split(strConfig, ":");
			if ((strParams.length < 7) || (strParams.length > 9))
				throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
		}
		boolean bHOTP = false;
		// For example, "ALGO-TOTP" splits into {"ALGO","TOTP"}; any other prefix or algorithm
		// value throws.
		algoParam = HexUtil.split(strParams[0], "-");
		if (algoParam.length != 2)
			throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
		if (algoParam[0].compareTo("ALGO") != 0)
			throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
		if (algoParam[1].compareTo("HOTP") == 0)
			bHOTP = true;
		else if (algoParam[1].compareTo("TOTP") != 0)
			throw new BadParameterException("Expected --- ALGO-{HOTP|TOTP}");
		if (bHOTP)
			return new TokenActivationEngine(strConfig, iActivationCodeLength);
		return new TotpDevice(strConfig, iActivationCodeLength);
	}
}
