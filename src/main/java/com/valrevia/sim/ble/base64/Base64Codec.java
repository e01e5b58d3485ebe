/*
 * Wraps one shared Base64Coder behind byte-array results and turns any exception from it into an
 * unchecked Base64EncodeException or Base64DecodeException that keeps the cause.
 */
package com.valrevia.sim.ble.base64;

import java.io.ByteArrayOutputStream;

public final class Base64Codec {
    private static final Base64Coder CODER = new Base64Coder();

    public static byte[] encode(byte[] input) {
        return encodeRange(input, 0, input.length);
    }

    private static byte[] encodeRange(byte[] buf, int offset, int end) {
        // The capacity is the padded output size, e.g. 5 bytes give ((5 + 2) / 3) * 4 = 8.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(((end + 2) / 3) * 4);
        try {
            CODER.encode(buf, 0, end, baos);
        } catch (Exception e) {
            throw new Base64EncodeException("exception encoding base64 string: " + e.getMessage(), e);
        }
        return baos.toByteArray();
    }

    public static byte[] decode(String base64Str) {
        // This is a capacity estimate only, and the stream grows if needed; e.g. 8 characters give
        // 6.
        int len = (base64Str.length() / 4) * 3;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
        try {
            CODER.decode(base64Str, baos);
        } catch (Exception e) {
            throw new Base64DecodeException("unable to decode base64 string: " + e.getMessage(), e);
        }
        return baos.toByteArray();
    }
}
