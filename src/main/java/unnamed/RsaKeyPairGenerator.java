/*
 * initialize must run before generate, which builds a JDK RSA generator with the stored size and
 * exponent and returns an RsaKeyPair made from the CRT private key.
 */
package unnamed;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Random;

/* RSA key pairs from the JDK generator, drawing its randomness from the given generator */
public final class RsaKeyPairGenerator
{
	private int keySize;
	private BigInteger publicExponent;
	private Random random;

	public void initialize(int keySize, BigInteger publicExponent, Random random)
	{
		this.keySize = keySize;
		this.publicExponent = publicExponent;
		this.random = random;
	}

	public RsaKeyPair generate()
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// The anonymous SecureRandom sends nextBytes calls to the stored Random; its other
			// SecureRandom methods are not overridden.
			generator.initialize(new RSAKeyGenParameterSpec(keySize, publicExponent), new SecureRandom() {
				@Override
				public void nextBytes(byte[] bytes) {
					random.nextBytes(bytes);
				}
			});
			KeyPair pair = generator.generateKeyPair();
			RSAPrivateCrtKey key = (RSAPrivateCrtKey)pair.getPrivate();
			return new RsaKeyPair(new RsaPublicKey(key.getModulus(), key.getPublicExponent()), new RsaPrivateKey(key));
		} catch (Exception e) {
			// Any failure, including the cast to RSAPrivateCrtKey, is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
