/*
 * Each method runs android.util.Base64 over the whole input at once, writes the result to the
 * stream and returns how many bytes it wrote; encoding never adds line breaks.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import android.util.Base64;

/* Base64 to and from a stream; decoding skips line breaks and other characters outside the alphabet */
public final class Base64Codec
{
	public int encode(byte[] data, int off, int length, OutputStream out) throws IOException
	{
		byte[] encoded = Base64.encode(data, off, length, Base64.NO_WRAP);
		out.write(encoded);
		return encoded.length;
	}

	public int decode(byte[] data, int off, int length, OutputStream out) throws IOException
	{
		byte[] decoded;
		try {
			decoded = Base64.decode(data, off, length, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 comes out as an IOException carrying the same message.
			throw new IOException(e.getMessage());
		}
		out.write(decoded);
		return decoded.length;
	}

	public int decode(String data, OutputStream out) throws IOException
	{
		byte[] bytes = data.getBytes("US-ASCII");
		return decode(bytes, 0, bytes.length, out);
	}
}
