/*
 * Both constructors fill params in the order of NAMES, and modulus repeats params[0]; toString
 * writes the lines that the String constructor reads back.
 */
package unnamed;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/* RSA private key in CRT form; its text form is one "name = 0xHEX" line per parameter */
public final class RsaPrivateKey
{
	private static final String[] NAMES = { "mod", "pubexp", "privexp", "prime1", "prime2", "exp1", "exp2", "coef" };
	public BigInteger modulus;
	final BigInteger[] params = new BigInteger[NAMES.length];

	public RsaPrivateKey(String text)
	{
		for (int i = 0; i < NAMES.length; i++)
			params[i] = RsaPublicKey.param(text, NAMES[i]);
		modulus = params[0];
	}

	RsaPrivateKey(RSAPrivateCrtKey key)
	{
		BigInteger[] values = { key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrimeP(),
				key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient() };
		for (int i = 0; i < NAMES.length; i++)
			params[i] = values[i];
		modulus = params[0];
	}

	@Override
	public String toString()
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < NAMES.length; i++)
			text.append(i == 0 ? "" : "\n").append(NAMES[i]).append(" = 0x").append(params[i].toString(16));
		return text.toString();
	}
}
