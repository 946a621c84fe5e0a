/*
 * Static Base64 helpers that hand all encoding and decoding to one shared Base64Codec, which is
 * built when the class loads. The stream forms write to the caller's OutputStream and pass any
 * IOException on to the caller. The byte-array forms collect the output in a ByteArrayOutputStream
 * and rethrow any IOException as an unchecked RuntimeException that carries its text.
 */
package com.selvetor.client.stmAuthSDK.encoders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.Base64Codec;

public class Base64 {
    /**
     * Built once in the static block below and shared by every call in this class.
     */
    private static final Base64Codec codec;

    static {
        codec = new Base64Codec();
    }

    public static int decode(String s, OutputStream outputstream)
            throws IOException {
        return codec.decode(s, outputstream);
    }

    public static byte[] decode(String in) {
        ByteArrayOutputStream byteO = new ByteArrayOutputStream();
        try {
            // If decoding throws, the exception leaves before toByteArray runs, so no partial
            // result is ever returned.
            decode(in, byteO);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: "
                    + e);
        }
        return byteO.toByteArray();
    }

    public static byte[] decode(byte[] inData) {
        ByteArrayOutputStream byteO = new ByteArrayOutputStream();
        try {
            // The whole array is decoded from offset 0, so a null array throws
            // NullPointerException at inData.length.
            codec.decode(inData, 0, inData.length, byteO);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: "
                    + e);
        }
        return byteO.toByteArray();
    }

    public static int encode(byte[] data, int i, int j,
                             OutputStream outputstream)
            throws IOException {
        return codec.encode(data, i, j, outputstream);
    }

    public static int encode(byte[] data, OutputStream outputstream)
            throws IOException {
        return codec.encode(data, 0, data.length, outputstream);
    }

    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream byteO = new ByteArrayOutputStream();
        try {
            // Goes through the four-argument overload over the full array, from offset 0 to
            // data.length.
            encode(data, 0, data.length, byteO);
        } catch (IOException e) {
            throw new RuntimeException("exception encoding base64 string: "
                    + e);
        }
        return byteO.toByteArray();
    }
}
