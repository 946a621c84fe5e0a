/*
 * Holds the public and private halves produced together by RsaKeyPairGenerator.generate.
 */
package unnamed;

public final class RsaKeyPair
{
	public RsaPublicKey publicKey;
	public RsaPrivateKey privateKey;

	RsaKeyPair(RsaPublicKey publicKey, RsaPrivateKey privateKey)
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}
}
