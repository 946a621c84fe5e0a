/*
 * Computes a SHA-1 HMAC with a 64-byte block, keeping the pads, the running digest and a pending
 * flag in a HmacState. Call setKey first, then update any number of times, then doFinal. The inner
 * pad is fed in lazily, on the first update or at finish.
 */
package unnamed;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;
import com.sdk.mobilesofttoken.security.crypto.key.spec.raw.KeyParam;

public final class Hmac {
	private HmacState hmacState = null;

	public Hmac() {
		hmacState = new HmacState(new Sha1Digest(), 64);
	}

	public final void setKey(KeyParam material) throws Exception {
		HmacState state = hmacState;
		
		// Works on a copy, so zeroing it afterwards leaves the caller's key bytes untouched.
		byte [] keyBuf = new byte [material.keyBytes.length];
		System.arraycopy(material.keyBytes, 0, keyBuf, 0, keyBuf.length);

		byte[] key;

		if(keyBuf.length == 0) {
			throw new Exception("Missing key data");
		}
		
		state.digest.reset();
		// A key longer than 64 bytes is replaced by its 20-byte SHA-1 hash; shorter keys are used
		// as they are and padded with zeros to 64 bytes.
		if (keyBuf.length > state.blockSize) {
			state.digest.update(keyBuf,0,keyBuf.length);
			key = state.digest.doFinal();
			for (int i=0; i<keyBuf.length; i++) {
				keyBuf[i] = 0;
			}
		} else {
			key = keyBuf;
		}

		for (int i=0; i < state.blockSize; i++) {
			byte b = (i >= key.length) ? 0 : key[i];
			state.innerPad[i] = (byte)(b ^ 0x36);
			state.outerPad[i] = (byte)(b ^ 0x5c);
		}

		// Zeroes the key after the pads are built, whether it is the hash or the copied buffer.
		for (int i=0; i<key.length; i++) {
			key[i] = 0;
		}

		// If a message was already started, it is discarded, so the next update begins with the
		// new inner pad.
		if (!state.innerPending) {
			state.digest.reset();
			state.innerPending = true;
		}
	}

	public final void update(byte[] buffer, int off, int len)
	{
		HmacState state = hmacState;
		if (state.innerPending) {
			state.digest.update(state.innerPad,0,state.innerPad.length);
			state.innerPending = false;
		}
		state.digest.update(buffer,off,len);
	}

	public final byte[] doFinal()
	{
		try {
			return hmacState.digestFinal();
		} catch(Exception e) {
			// Any failure in finishing is reported as null, not as an exception.
			return null;
		}
	}
}
