package com.sdk.mobilesofttoken.client.stmAuthSDK.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.Digest;

/**
 * SHA-256 message digest backed by the JDK.
 */
public final class Sha256Digest implements Digest {
    private final MessageDigest md;

    public Sha256Digest() {
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the running state of another digest. */
    public Sha256Digest(Sha256Digest other) {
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
    public int doFinal(byte[] out, int off) {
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
