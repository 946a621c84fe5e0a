/*
 * Holds the HMAC working state: its own SHA-1 digest, both 64-byte pads and a flag saying the
 * inner pad has not yet been fed into the current message. digestFinal hashes the inner pad and
 * message, then hashes the outer pad with that result.
 */
package unnamed;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;

public final class HmacState
{
	Sha1Digest digest;
	final int blockSize;
	final byte[] innerPad;
	final byte[] outerPad;
	boolean innerPending;
	HmacState(Sha1Digest digest, int blockSize) {
		this.digest = new Sha1Digest(digest);
		// The pads are always 64 bytes, whatever block size is passed in.
		this.blockSize = 64;

		innerPad = new byte [this.blockSize];
		outerPad = new byte [this.blockSize];
		innerPending = true;
	}

	final byte[] digestFinal() {
		try {
			byte[] hash = null;

			// An empty message still gets the inner pad; after a message, the flag is set again so
			// the next message is prefixed too.
			if(innerPending)
				digest.update(innerPad,0,innerPad.length); //We need to add innerpad once.
			else
				innerPending = true;

			hash = digest.doFinal();
			digest.update(outerPad,0,outerPad.length);
			digest.update(hash,0,hash.length);
			digest.digest(hash,0,hash.length);

			return hash;		
		} catch(Exception ex) {
			throw ex;
		}
	}
}
