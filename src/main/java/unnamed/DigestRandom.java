/*
 * Produces pseudo-random values by feeding seed bytes into one SHA-1 digest and handing out bytes
 * from a 20-byte state block. Whenever that block is used up, or a request ends, the code feeds a
 * counter and the block back into the digest. Every public generator method goes through
 * fillBytes, so all calls share the digest, the state and the counter, and each call changes what
 * the next one returns.
 */
package unnamed;

import java.util.Random;

import com.sdk.mobilesofttoken.client.stmAuthSDK.digest.Sha1Digest;

/** 
 * A pseudo random number generator that derives its values from a chain of
 * SHA-1 digests over the seed material and a running counter.
 */

public final class DigestRandom extends Random {
	private static DigestRandom instance = new DigestRandom();
	private long  counter = 1;
	private Sha1Digest digest = new Sha1Digest();
	/**
	 * Holds the current 20-byte SHA-1 output that requested bytes are copied from.
	 */
	private byte[] state = new byte[20];
	private byte[] intBytes = new byte[4];
	private byte[] longBytes = new byte[8];

	/**
	 * Initialize a generator seeded with the current time in milliseconds.
	 */
	public DigestRandom() {
		// setSeed skips a zero seed, so the zero passed to Random adds nothing to the digest
		// input.
		super(0);
		setSeed(System.currentTimeMillis());
	}

	/**
	 * Initialize a generator seeded with the given bytes.
	 */
	public DigestRandom(byte[] seed) {
		super(0);
		absorbSeed(seed);
	}

	/**
	 * Writes the lowest byte first into the shared longBytes buffer, so the next call overwrites
	 * the returned array; for example, 1 becomes 01 00 00 00 00 00 00 00.
	 */
	private byte[] longToBytes(long l) {
		for (int i = 0; i != longBytes.length; i++) {
			longBytes[i] = (byte)l;
			l >>>= 8;
		}

		return longBytes;
	}

	private void absorbSeed(byte[] seed)
	{
		digest.update(seed,0,seed.length);
	}

	public final void fillBytes(byte[] bytes)
	{
		digest.digest(state,0,state.length);
		int off = 0;
		for (int i = 0; i != bytes.length; i++)
		{
			// After 20 bytes the block is used up: the counter and the old block are mixed in and
			// a fresh block is computed, so a 25-byte request takes 20 bytes from the first block
			// and 5 from the second.
			if (off == state.length)
			{
				byte[] counterByte = longToBytes(counter++);
				digest.update(counterByte,0,counterByte.length);
				digest.update(state,0,state.length);
				digest.digest(state,0,state.length);
				off = 0;
			}
			bytes[i] = state[off++];
		}

		// Feeding the counter and the block back in after the loop makes the next call start from
		// a different digest.
		byte[] counterByte = longToBytes(counter++);

		digest.update(counterByte,0,counterByte.length);
		digest.update(state,0,state.length);
	}

	@Override
	protected final int next(int numBits)
	{
		byte[] b = new byte[(numBits + 7) / 8];
		fillBytes(b);
		int result = 0;
		for (int i = 0; i < b.length; i++) {
			result = (result << 8) + (b[i] & 0xff);
		}
		// Keeps only the low numBits bits: for 31 the mask is 0x7FFFFFFF, and for 32 the mask
		// casts to -1, which keeps every bit.
		return (int)((1L << numBits) - 1) & result;
	}

	@Override
	public final int nextInt() {
		fillBytes(intBytes);
		int result = 0;
		for (int i = 0; i < intBytes.length; i++) {
			result = (result << 8) + (intBytes[i] & 0xff);
		}
		return result;
	}

	@Override
	public final int nextInt(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}

		// For a power of two such as 8, scaling the 31-bit value and shifting right by 31 keeps
		// its top 3 bits.
		if ((n & -n) == n) {
			return (int)((n * (long)next(31)) >> 31);
		}

		int bits;
		int val;

		// Rejects values that fall in the last, incomplete run of n, detected when bits - val + (n
		// - 1) overflows to a negative number, so every remainder is equally likely.
		do {
			bits = next(31);
			val = bits % n;
		}
		while (bits - val + (n - 1) < 0);

		return val;
	}

	@Override
	public final void setSeed(long seed) {
		if (seed != 0) {
			absorbSeed(longToBytes(seed));
		}
	}
}
