package unnamed;

import java.math.BigInteger;

import com.sdk.mobilesofttoken.client.stmAuthSDK.util.math.number.HexDecoder;

/* RSA public key; its text form is the lines "n = 0x<modulus>" and "d = 0x<public exponent>" */
public final class RsaPublicKey
{
	public HexDecoder modulus;
	public HexDecoder exponent;

	public RsaPublicKey(String text)
	{
		modulus = param(text, "n");
		exponent = param(text, "d");
	}

	RsaPublicKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = toNumber(modulus);
		this.exponent = toNumber(exponent);
	}

	/* The value of the line "name = 0xHEX" */
	static HexDecoder param(String text, String name)
	{
		for (String line : text.split("\n")) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equals(name)) {
				String value = line.substring(eq + 1).trim();
				return new HexDecoder(value.startsWith("0x") ? value.substring(2) : value, 16);
			}
		}
		throw new IllegalArgumentException("Missing RSA key parameter " + name);
	}

	static HexDecoder toNumber(BigInteger value)
	{
		return new HexDecoder(value.toString(16), 16);
	}

	@Override
	public String toString()
	{
		return "n = 0x" + modulus.toRadixString(16) + "\nd = 0x" + exponent.toRadixString(16);
	}
}
