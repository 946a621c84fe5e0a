package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.Digest;

/**
 * SHA-1 message digest backed by the JDK.
 */
public final class Sha1Digest implements Digest {
    private final MessageDigest md;

    public Sha1Digest() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the running state of another digest. */
    public Sha1Digest(Sha1Digest other) {
        try {
            md = (MessageDigest) other.md.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDigestLength() {
        return md.getDigestLength();
    }

    public void update(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    /** Final digest; resets the state. */
    public byte[] digest() {
        return md.digest();
    }

    /** Writes the final digest into out at off and resets the state. */
    public int digest(byte[] out, int off, int len) {
        byte[] d = md.digest();
        System.arraycopy(d, 0, out, off, d.length);
        return d.length;
    }

    public byte[] doFinal() {
        return md.digest();
    }

    public void reset() {
        md.reset();
    }
}
