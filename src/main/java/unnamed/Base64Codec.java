package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/* Base64 to and from a stream; decoding skips line breaks and other characters outside the alphabet */
public final class Base64Codec
{
	public int encode(byte[] data, int off, int length, OutputStream out) throws IOException
	{
		byte[] encoded = Base64.getEncoder().encode(Arrays.copyOfRange(data, off, off + length));
		out.write(encoded);
		return encoded.length;
	}

	public int decode(byte[] data, int off, int length, OutputStream out) throws IOException
	{
		byte[] decoded;
		try {
			decoded = Base64.getMimeDecoder().decode(Arrays.copyOfRange(data, off, off + length));
		} catch (IllegalArgumentException e) {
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
