package com.sdk.mobilesofttoken.client.stmAuthSDK.util.math.number;

import java.math.BigInteger;

/**
 * Arbitrary-precision integer parsed from and printed to any radix (decimal by default),
 * backed by the JDK's BigInteger.
 */
public final class HexDecoder extends BigInteger {

    public HexDecoder(String val) {
        super(val);
    }

    public HexDecoder(String val, int radix) {
        super(val, radix);
    }

    private HexDecoder(BigInteger val) {
        super(val.toByteArray());
    }

    public static HexDecoder fromLong(long val) {
        return new HexDecoder(BigInteger.valueOf(val));
    }

    @Override
    public HexDecoder add(BigInteger val) {
        return new HexDecoder(super.add(val));
    }

    @Override
    public HexDecoder subtract(BigInteger val) {
        return new HexDecoder(super.subtract(val));
    }

    @Override
    public HexDecoder divide(BigInteger val) {
        return new HexDecoder(super.divide(val));
    }

    public String toRadixString(int radix) {
        return toString(radix);
    }

    /** Two's-complement bytes, most significant first (a leading zero byte when the top bit is set). */
    public byte[] toBytes() {
        return toByteArray();
    }

    /** Number of bits. */
    public int size() {
        return bitLength();
    }
}
