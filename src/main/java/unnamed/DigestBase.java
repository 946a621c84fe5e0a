/*
 * Subclasses supply state and processBlock; update fills the 64-byte buffer one byte at a time
 * and, on each full block, loads workWords from it and calls processBlock, so processBlock reads
 * workWords rather than xBuf.
 */
package unnamed;

/* Buffers input into 64-byte blocks and hands each to processBlock as 16 little-endian words */
public abstract class DigestBase
{
	protected int[] state;
	protected final int[] workWords = new int[16];
	protected final byte[] xBuf = new byte[64];
	protected long byteCount;

	public abstract void processBlock();

	public final void update(byte b)
	{
		xBuf[(int)(byteCount & 63)] = b;
		byteCount++;
		// After the 64th byte byteCount is 64, 64 & 63 is 0, and the block is processed; a partial
		// block just waits in xBuf.
		if ((byteCount & 63) == 0) {
			for (int i = 0; i < 16; i++)
				workWords[i] = readLittleEndian(xBuf, i * 4);
			processBlock();
		}
	}

	public final void update(byte[] input, int offset, int noOfBytes)
	{
		for (int i = 0; i < noOfBytes; i++)
			update(input[offset + i]);
	}

	protected static int readLittleEndian(byte[] buf, int off)
	{
		return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8) | ((buf[off + 2] & 0xff) << 16) | ((buf[off + 3] & 0xff) << 24);
	}

	protected static void encodeWord(byte[] out, int off, int word)
	{
		out[off] = (byte)word;
		out[off + 1] = (byte)(word >>> 8);
		out[off + 2] = (byte)(word >>> 16);
		out[off + 3] = (byte)(word >>> 24);
	}
}
