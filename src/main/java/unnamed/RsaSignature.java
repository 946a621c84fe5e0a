/*
 * Signs and verifies data with RSA, either raw through RsaOperation or through an
 * RsaSignatureContext for a fixed set of MD2, MD5 and SHA-1 algorithm names and OIDs. Results are
 * kept in fields: signature and encodedDigest after signing, recoveredDigest after raw
 * verification. Failures inside the try blocks are reported as false.
 */
package unnamed;

public final class RsaSignature {
	private int signatureLength;
	public byte[] signature;
	private byte[] recoveredDigest = null;
	public byte[] encodedDigest = null;
	
	public RsaSignature(){
	}
	
	/* Verification of a data buffer and a signature with the public key */
	private static boolean verifyRsa(byte []data,int off,int len,RsaPublicKey key,
			byte [] signature,int sigLen,String algorithm)
	{
		if (algorithm == null) {
			return false;
		}

		try {
			algorithm =algorithm.toLowerCase();

			boolean validityCheck = false;
			// Matching is done on the lowercased name, so "SHA1withRSAEncryption" and
			// "sha1withrsaencryption" are both accepted; anything else returns false.
			if(algorithm.equals("md2withrsaencryption")
					|| (algorithm.equals("md5withrsaencryption"))
					|| (algorithm.equals("sha1withrsaencryption"))
					|| (algorithm.equals("shawithrsaencryption"))
					|| (algorithm.compareTo("1.2.840.113549.1.1.5") == 0)
					|| (algorithm.compareTo("1.2.840.113549.1.1.2") == 0)
					|| (algorithm.compareTo("1.2.840.113549.1.1.4") == 0))
				validityCheck = true;

			if(!validityCheck)
				return false;

			if(sigLen == 0)
				return false;
			
			RsaSignatureContext ctx = new RsaSignatureContext(algorithm);
			// Because key is declared as RsaPublicKey, this test fails only for null, and the
			// thrown exception becomes false.
			if (key instanceof RsaPublicKey)
				ctx.publicKey = key;
			else
				throw new Exception("key is not an instance of ezRSAPublicKey");

			// The key size is the modulus bit length, for example 2048 for a 2048-bit key.
			ctx.keySize = ctx.publicKey.modulus.bitLength();
			ctx.start();
			ctx.update(data,off,len);
			return ctx.verify(signature);
		} catch(Exception e) {
			return false;
		}
	}

	private boolean verifyAndRecover(byte []input,int inOff,int inLen,RsaPublicKey publicKey)
	{
		try {
			RsaOperation rop = new RsaOperation();
			boolean validity = rop.verifyRaw(input, inOff, inLen, publicKey);
			// Stored only when verifyRaw returns without throwing, so getRecoveredDigest depends
			// on a completed verify call.
			recoveredDigest = rop.getRecovered();
			return validity;
		} catch(Exception e) {
			return false;
		}
	}

	/* This function is used to sign data with the private key belonging to it */
	public boolean sign(byte [] input, int off, int len, RsaPrivateKey key)
	{
		try {
			RsaOperation rop = new RsaOperation();
			boolean validity = rop.signRaw(input, off, len, key);
			// The encoded form is kept even when signRaw reports false.
			encodedDigest = rop.getEncoded();
			return validity;
		} catch(Exception e) {
			return false;
		}
	}

	public final boolean signWithAlgorithm(byte [] data, int off, int len, RsaPrivateKey key, String algorithm)
	{
		if (algorithm == null) {
			return false;
		}

		try {
			algorithm =algorithm.toLowerCase();

			boolean validityCheck = false;
			if(algorithm.equals("md2withrsaencryption")
					|| (algorithm.equals("md5withrsaencryption"))
					|| (algorithm.equals("sha1withrsaencryption"))
					|| (algorithm.equals("shawithrsaencryption"))
					|| (algorithm.compareTo("1.2.840.113549.1.1.5") == 0)
					|| (algorithm.compareTo("1.2.840.113549.1.1.2") == 0)
					|| (algorithm.compareTo("1.2.840.113549.1.1.4") == 0))
				validityCheck = true;

			if(!validityCheck)
				return false;

			RsaSignatureContext ctx = new RsaSignatureContext(algorithm);
			if (key instanceof RsaPrivateKey)
				ctx.privateKey = key;
			else
				throw new Exception("key is not an instance of ezRSAPrivateKey");

			ctx.keySize = ctx.privateKey.modulus.bitLength();

			// ctx.random starts unset in a new context, so signing uses a DigestRandom seeded from
			// the current time.
			if (ctx.random == null) {
				ctx.random = new DigestRandom();
			}

			ctx.start();
			ctx.update(data,off,len);
			// The signature is left in the public field; after a failure it keeps any earlier
			// value.
			signature = ctx.sign();
			signatureLength = signature.length;

		} catch(Exception e) {
			return false;
		}
		return true;
	}

	public final boolean verify(byte []input,int inOff,int inLen,RsaPublicKey publicKey)
	{
		return verifyAndRecover(input,inOff,inLen,publicKey);
	}

	public final boolean verifyWithAlgorithm(byte[] data,int off, int len, RsaPublicKey key,byte [] signature,int sigOff,int sigLen, String algorithm)
	{
		// The copy runs outside verifyRsa's try, so a sigOff past the array end or a negative
		// sigLen throws instead of returning false; a range past the end is padded with zeros.
		return verifyRsa(data, off, len, key, java.util.Arrays.copyOfRange(signature, sigOff, sigOff + sigLen), sigLen, algorithm);
	}

	public final byte[] getRecoveredDigest()
	{
		// Returns a copy, so callers cannot change the stored value; this throws
		// NullPointerException if no raw verification has stored a digest.
		byte[] copy = new byte [recoveredDigest.length];
		System.arraycopy(recoveredDigest, 0, copy, 0, recoveredDigest.length);
		return copy;
	}
}
