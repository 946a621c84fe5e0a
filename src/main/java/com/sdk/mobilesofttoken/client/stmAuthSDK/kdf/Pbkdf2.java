/*
 * Derives key material with PBKDF2 over HMAC-SHA-1. The constructor stores the password, salt and
 * iteration count and builds the MAC. deriveKey then fills each output block by calling
 * computeBlock with a 4-byte big-endian block index, and computeBlock re-initialises the MAC with
 * the password for every round.
 */
package com.sdk.mobilesofttoken.client.stmAuthSDK.kdf;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.client.stmAuthSDK.mac.Mac;

/**
 * 
 * PBKDF2 key derivation with a SHA-1 {@link Mac}
 *
 */
public final class Pbkdf2
{ 

	private byte []  password;
	private byte []  salt;
	private int              iterations;
	private Mac   mac;

	public Pbkdf2(byte[] password,byte[] salt,int iterCount)
	{
		this.password = null;
		this.salt = null;
		this.iterations = 0;
		this.mac = null;
		this.password = password;
		this.salt = salt;
		this.iterations = iterCount;
		this.mac = new Mac( new Sha1Digest() );
	}

	/**
	 * Computes one PBKDF2 block. U1 = MAC(password, salt || index) is copied to iOut at index,
	 * then each later U = MAC(password, previous U) is XORed into those same bytes. A null salt is
	 * skipped.
	 */
	private void computeBlock(byte[] Password, byte[] Salt, int iterations_, byte[] iBuf,byte[] iOut, int index) 
	{
		byte [] u = new byte[this.mac.getMacSize()];
		
		mac.init( Password);

		if( Salt != null )
		{
			this.mac.update( Salt, 0, Salt.length );
		}

		// The block index is already encoded
		// in a byte array.
		this.mac.update( iBuf, 0, iBuf.length );
		this.mac.doFinal( u, 0 );

		System.arraycopy( u, 0, iOut, index, u.length );

		if( iterations_ ==0)
		{
			throw new IllegalArgumentException( "iteration count must be at least 1." );
		}

		// Starts at 1 because U1 is already in the output, so 3 iterations XOR in U2 and U3.
		for( int count = 1; count < iterations_; count++ )
		{
			mac.init( Password);
			mac.update( u, 0, u.length );
			mac.doFinal( u, 0 );

			for( int j = 0; j != u.length; j++ )
			{
				iOut[ index + j] ^= u[ j];
			}
		}

	}

	public final byte[] deriveKey(int dkLen)
	{ 
			System.out.println( new StringBuffer( ">>>pbkdf2:: iteration count ").append(iterations).toString());

			// With a 20-byte SHA-1 MAC, (24 + 19) / 20 = 2 blocks, so the returned array holds 40
			// bytes whatever dkLen is, and callers copy out the bytes they need.
			int hLen = this.mac.getMacSize();
			// the block count is computed for a 24-byte key
			int block = ( 24 + hLen - 1) / hLen;

			byte [] iBuf = new byte[4];
			byte [] dk = new byte[ block * hLen];

			for( int i = 1; i <= block; i++ )
			{
				// Encodes the 1-based block number as a 4-byte big-endian integer, so block 2
				// becomes 00 00 00 02, which computeBlock feeds after the salt.
				iBuf[0] =(byte) ( 0x000000ff & ( i >>> 24 ));
				iBuf[1] =(byte) ( 0x000000ff & ( i >>>  16 ));
				iBuf[2] =(byte) ( 0x000000ff & ( i >>>  8 ));
				iBuf[3] =(byte) ( 0x000000ff & ( i ));

				computeBlock( this.password, this.salt, this.iterations, iBuf, dk, ( i - 1) * hLen );
			}
			return dk;
	}
	
 
}
