/*
 * Computes a 16-byte digest by running a four-word state through a 64-step compression of each
 * 16-word block, using the state, workWords, xBuf and byteCount fields inherited from DigestBase.
 * processBlock folds the current workWords into state; doFinal pads the buffered tail, puts the
 * message bit length in the last two words, runs one more block, writes the state out and then
 * calls reset. The constructor calls reset before any input, and the reset at the end of doFinal
 * lets the same instance hash another message.
 */
package unnamed;

final public class MD5Digest extends DigestBase implements Digest {

    /**
     * Starting chaining values; reset copies them into state, one per 32-bit register.
     */
    private static final int[] initialState = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    /**
     * Sixteen bytes, because doFinal writes the four 32-bit state words at offsets 0, 4, 8 and 12.
     */
    private final int digestLength = 16;

    //----------------------------------------------------------------------

    public MD5Digest() {
        super();
        // Loads initialState into state, allocating the array if it is still null, and zeroes the
        // buffers and the byte count.
        reset();
    }

    //----------------------------------------------------------------------

    private static int rotateLeft(int x, int n) {
        // Example: rotateLeft(0x80000001, 1) gives (0x80000001 >>> 31) | (0x80000001 << 1) = 0x1 |
        // 0x2 = 0x3, so the top bit wraps round to bit 0.
        return (x >>> (32 - n)) | (x << n);
    }

    // F(b, c, d) = (b & c) | (~b & d)
    private final int stepF(int a, int b, int c, int d, int xix, int s, int ac) {
        // d ^ (b & (c ^ d)) takes bits of c where b is 1 and bits of d where b is 0, the same
        // result as the formula above with fewer operations; the sum then wraps modulo 2^32, is
        // rotated by s and has b added.
        return b + rotateLeft(a + (d ^ (b & (c ^ d))) + xix + ac, s);
    }

    private final int stepG(int a, int b, int c, int d, int xix, int s, int ac) {
        // Selects bits of b where d is 1 and bits of c where d is 0.
        return b + rotateLeft(a + ((b & d) | (c & ~d)) + xix + ac, s);
    }

    private final int stepH(int a, int b, int c, int d, int xix, int s, int ac) {
        // Bitwise parity of the three registers.
        return b + rotateLeft(a + (b ^ c ^ d) + xix + ac, s);
    }

    private final int stepI(int a, int b, int c, int d, int xix, int s, int ac) {
        // Takes the bitwise complement of d before the OR, so this is the only step function that
        // uses ~d that way.
        return b + rotateLeft(a + (c ^ (b | ~d)) + xix + ac, s);
    }

    //----------------------------------------------------------------------

    @Override
    public final int getDigestLength() {
        return digestLength;
    }

    //----------------------------------------------------------------------

    @Override
    public final synchronized void processBlock() {
        // Local copies are changed during the 64 steps, so the earlier state values are still
        // there to be added back at the end.
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        // 1
        a = stepF(a, b, c, d, workWords[0], 7, 0xd76aa478);         // 1
        // The register roles rotate on each step, so each register is updated once every four
        // steps, using the other three.
        d = stepF(d, a, b, c, workWords[1], 12, 0xe8c7b756);        // 2
        c = stepF(c, d, a, b, workWords[2], 17, 0x242070db);        // 3
        b = stepF(b, c, d, a, workWords[3], 22, 0xc1bdceee);        // 4
        a = stepF(a, b, c, d, workWords[4], 7, 0xf57c0faf);         // 5
        d = stepF(d, a, b, c, workWords[5], 12, 0x4787c62a);        // 6
        c = stepF(c, d, a, b, workWords[6], 17, 0xa8304613);        // 7
        b = stepF(b, c, d, a, workWords[7], 22, 0xfd469501);        // 8
        a = stepF(a, b, c, d, workWords[8], 7, 0x698098d8);         // 9
        d = stepF(d, a, b, c, workWords[9], 12, 0x8b44f7af);        // 10
        c = stepF(c, d, a, b, workWords[10], 17, 0xffff5bb1);       // 11
        b = stepF(b, c, d, a, workWords[11], 22, 0x895cd7be);       // 12
        a = stepF(a, b, c, d, workWords[12], 7, 0x6b901122);        // 13
        d = stepF(d, a, b, c, workWords[13], 12, 0xfd987193);       // 14
        c = stepF(c, d, a, b, workWords[14], 17, 0xa679438e);       // 15
        b = stepF(b, c, d, a, workWords[15], 22, 0x49b40821);       // 16

        // 2
        a = stepG(a, b, c, d, workWords[1], 5, 0xf61e2562);        // 17
        // Round 2 reads the words in the order 1, 6, 11, 0, 5 and so on, moving 5 places modulo 16
        // each time.
        d = stepG(d, a, b, c, workWords[6], 9, 0xc040b340);        // 18
        c = stepG(c, d, a, b, workWords[11], 14, 0x265e5a51);      // 19
        b = stepG(b, c, d, a, workWords[0], 20, 0xe9b6c7aa);       // 20
        a = stepG(a, b, c, d, workWords[5], 5, 0xd62f105d);        // 21
        d = stepG(d, a, b, c, workWords[10], 9, 0x02441453);       // 22
        c = stepG(c, d, a, b, workWords[15], 14, 0xd8a1e681);      // 23
        b = stepG(b, c, d, a, workWords[4], 20, 0xe7d3fbc8);       // 24
        a = stepG(a, b, c, d, workWords[9], 5, 0x21e1cde6);        // 25
        d = stepG(d, a, b, c, workWords[14], 9, 0xc33707d6);       // 26
        c = stepG(c, d, a, b, workWords[3], 14, 0xf4d50d87);       // 27
        b = stepG(b, c, d, a, workWords[8], 20, 0x455a14ed);       // 28
        a = stepG(a, b, c, d, workWords[13], 5, 0xa9e3e905);       // 29
        d = stepG(d, a, b, c, workWords[2], 9, 0xfcefa3f8);        // 30
        c = stepG(c, d, a, b, workWords[7], 14, 0x676f02d9);       // 31
        b = stepG(b, c, d, a, workWords[12], 20, 0x8d2a4c8a);      // 32

        // 3
        a = stepH(a, b, c, d, workWords[5], 4, 0xfffa3942);        // 33
        // Round 3 starts at word 5 and moves 3 places modulo 16 each time.
        d = stepH(d, a, b, c, workWords[8], 11, 0x8771f681);       // 34
        c = stepH(c, d, a, b, workWords[11], 16, 0x6d9d6122);      // 35
        b = stepH(b, c, d, a, workWords[14], 23, 0xfde5380c);      // 36
        a = stepH(a, b, c, d, workWords[1], 4, 0xa4beea44);        // 37
        d = stepH(d, a, b, c, workWords[4], 11, 0x4bdecfa9);       // 38
        c = stepH(c, d, a, b, workWords[7], 16, 0xf6bb4b60);       // 39
        b = stepH(b, c, d, a, workWords[10], 23, 0xbebfbc70);      // 40
        a = stepH(a, b, c, d, workWords[13], 4, 0x289b7ec6);       // 41
        d = stepH(d, a, b, c, workWords[0], 11, 0xeaa127fa);       // 42
        c = stepH(c, d, a, b, workWords[3], 16, 0xd4ef3085);       // 43
        b = stepH(b, c, d, a, workWords[6], 23, 0x04881d05);       // 44
        a = stepH(a, b, c, d, workWords[9], 4, 0xd9d4d039);        // 45
        d = stepH(d, a, b, c, workWords[12], 11, 0xe6db99e5);      // 46
        c = stepH(c, d, a, b, workWords[15], 16, 0x1fa27cf8);      // 47
        b = stepH(b, c, d, a, workWords[2], 23, 0xc4ac5665);       // 48

        // 4
        a = stepI(a, b, c, d, workWords[0], 6, 0xf4292244);        // 49
        // Round 4 starts at word 0 and moves 7 places modulo 16 each time.
        d = stepI(d, a, b, c, workWords[7], 10, 0x432aff97);       // 50
        c = stepI(c, d, a, b, workWords[14], 15, 0xab9423a7);      // 51
        b = stepI(b, c, d, a, workWords[5], 21, 0xfc93a039);       // 52
        a = stepI(a, b, c, d, workWords[12], 6, 0x655b59c3);       // 53
        d = stepI(d, a, b, c, workWords[3], 10, 0x8f0ccc92);       // 54
        c = stepI(c, d, a, b, workWords[10], 15, 0xffeff47d);      // 55
        b = stepI(b, c, d, a, workWords[1], 21, 0x85845dd1);       // 56
        a = stepI(a, b, c, d, workWords[8], 6, 0x6fa87e4f);        // 57
        d = stepI(d, a, b, c, workWords[15], 10, 0xfe2ce6e0);      // 58
        c = stepI(c, d, a, b, workWords[6], 15, 0xa3014314);       // 59
        b = stepI(b, c, d, a, workWords[13], 21, 0x4e0811a1);      // 60
        a = stepI(a, b, c, d, workWords[4], 6, 0xf7537e82);        // 61
        d = stepI(d, a, b, c, workWords[11], 10, 0xbd3af235);      // 62
        c = stepI(c, d, a, b, workWords[2], 15, 0x2ad7d2bb);       // 63
        b = stepI(b, c, d, a, workWords[9], 21, 0xeb86d391);       // 64

        // Adds the block result back into the chaining value, and int overflow gives the addition
        // modulo 2^32.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    @Override
    public final synchronized byte[] doFinal() {
        byte[] result = new byte[digestLength];
        // Captured before padding because the pad bytes go through update and change byteCount;
        // for example, 3 input bytes give 24 bits.
        long bitLength = byteCount << 3;

        // Add the pad bytes.
        update((byte) 128);
        // This leaves 8 bytes of the 64-byte block for the length. With 3 bytes buffered, the 0x80
        // byte makes 4 and 52 zeros follow; if the count was already 56, the padding runs through
        // a full extra block.
        while ((byteCount & 63) != 56)
            update((byte) 0);
        // Transform 14 LE 4-byte words
        for (int i = 0; i < 14; i++)
            workWords[i] = DigestBase.readLittleEndian(xBuf, i*4);
        // The last 2 words are the LSB and MSB of our bit length.
        workWords[14] = (int) bitLength;
        // The unsigned shift moves the high 32 bits of the bit count down, and the casts keep the
        // low 32 bits of each value.
        workWords[15] = (int) (bitLength >>> 32);
        // Called directly because the length words were put into workWords instead of being added
        // through update.
        processBlock();

        // Save the hash as the next sequence of bytes.
        encodeWord(result, 0, state[0]);
        encodeWord(result, 4, state[1]);
        encodeWord(result, 8, state[2]);
        encodeWord(result, 12, state[3]);
        // Clear everything and start over.
        reset();
        // reset has already cleared the buffers and reloaded initialState, so the next update
        // starts a new message.
        return result;
    }

    //----------------------------------------------------------------------

    @Override
    public final void reset() {
        int[] init = initialState;
        // Clears the work words and buffered bytes, so nothing from the previous message is
        // carried into the next one.
        for (int i = workWords.length - 1; i >= 0; i--)
            workWords[i] = 0;
        for (int i = xBuf.length - 1; i >= 0; i--)
            xBuf[i] = 0;
        if (state == null) {
            // Allocated only when state is still null, and later resets reuse the same array.
            state = new int[init.length];
        }
        System.arraycopy(init, 0, state, 0, init.length);
        byteCount = 0;
    }

}
