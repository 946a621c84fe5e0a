package unnamed;

/*Generic Interface for Message Digest Functionalities*/
public interface Digest
{	
	
	int getDigestLength();
	
	/**
	 * Adds noOfBytes bytes of input, starting at offset, to the running hash.
	 */
	void update(byte[] input,int offset,int noOfBytes);
	
	byte[] doFinal();
	
	void reset();

}
