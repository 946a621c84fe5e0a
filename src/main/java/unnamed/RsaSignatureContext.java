/*
 * The caller sets the key fields, calls start, feeds data through update and ends with sign or
 * verify; start signs when privateKey is set and otherwise verifies with publicKey.
 */
package unnamed;

import java.security.Signature;

/* PKCS#1 v1.5 signature with the digest the algorithm name or OID names (MD2, MD5, else SHA-1) */
public final class RsaSignatureContext
{
	public RsaPublicKey publicKey;
	public RsaPrivateKey privateKey;
	public int keySize;
	public DigestRandom random;
	private final String algorithm;
	private Signature signature;

	public RsaSignatureContext(String algorithm)
	{
		// The name matches by prefix or by an OID's last arc, so "md5..." or anything ending in
		// ".4" gives MD5withRSA; anything unmatched falls back to SHA1withRSA.
		if (algorithm.startsWith("md2") || algorithm.endsWith(".2"))
			this.algorithm = "MD2withRSA";
		else if (algorithm.startsWith("md5") || algorithm.endsWith(".4"))
			this.algorithm = "MD5withRSA";
		else
			this.algorithm = "SHA1withRSA";
	}

	public void start() throws Exception
	{
		signature = Signature.getInstance(algorithm);
		if (privateKey != null)
			signature.initSign(RsaOperation.toJdk(privateKey));
		else
			signature.initVerify(RsaOperation.toJdk(publicKey));
	}

	public void update(byte[] data, int off, int len) throws Exception
	{
		signature.update(data, off, len);
	}

	public byte[] sign() throws Exception
	{
		return signature.sign();
	}

	public boolean verify(byte[] sig) throws Exception
	{
		return signature.verify(sig);
	}
}
