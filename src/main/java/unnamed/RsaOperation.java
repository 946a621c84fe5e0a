/*
 * Turns the package's key objects into JDK keys and runs one RSA/ECB/PKCS1Padding operation per
 * call, keeping its result in a field that getRecovered and getEncoded both return; read it before
 * the next call, which replaces it.
 */
package unnamed;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/* PKCS#1 RSA block operations: the public key encrypts (verifyRaw), the private key decrypts (signRaw) */
public final class RsaOperation
{
	private byte[] output;

	public boolean verifyRaw(byte[] input, int off, int len, RsaPublicKey key) throws Exception
	{
		// Both this and signRaw return true or throw; false never comes back.
		return run(Cipher.ENCRYPT_MODE, toJdk(key), input, off, len);
	}

	public boolean signRaw(byte[] input, int off, int len, RsaPrivateKey key) throws Exception
	{
		return run(Cipher.DECRYPT_MODE, toJdk(key), input, off, len);
	}

	private boolean run(int mode, java.security.Key key, byte[] input, int off, int len) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		output = cipher.doFinal(input, off, len);
		return true;
	}

	public byte[] getRecovered()
	{
		return output;
	}

	public byte[] getEncoded()
	{
		return output;
	}

	static PublicKey toJdk(RsaPublicKey key) throws Exception
	{
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.modulus, key.exponent));
	}

	static PrivateKey toJdk(RsaPrivateKey key) throws Exception
	{
		BigInteger[] v = key.params;
		// The array order is modulus, public exponent, private exponent, two primes, two prime
		// exponents and coefficient, which is the spec constructor's argument order.
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
	}
}
