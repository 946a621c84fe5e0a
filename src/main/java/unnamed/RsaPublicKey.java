package unnamed;

import java.math.BigInteger;

/* RSA public key; its text form is the lines "n = 0x<modulus>" and "d = 0x<public exponent>" */
public final class RsaPublicKey
{
	public BigInteger modulus;
	public BigInteger exponent;

	public RsaPublicKey(String text)
	{
		modulus = param(text, "n");
		// The public exponent is read from the line named "d".
		exponent = param(text, "d");
	}

	RsaPublicKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}

	/* The value of the line "name = 0xHEX" */
	static BigInteger param(String text, String name)
	{
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			// eq > 0 skips lines that start with '='. Names are compared after trimming, and the
			// first matching line wins.
			if (eq > 0 && line.substring(0, eq).trim().equals(name)) {
				String value = line.substring(eq + 1).trim();
				// Only a lowercase "0x" prefix is stripped. The rest is read as hex.
				return new BigInteger(value.startsWith("0x") ? value.substring(2) : value, 16);
			}
		}
		throw new IllegalArgumentException("Missing RSA key parameter " + name);
	}

	@Override
	public String toString()
	{
		return "n = 0x" + modulus.toString(16) + "\nd = 0x" + exponent.toString(16);
	}
}
