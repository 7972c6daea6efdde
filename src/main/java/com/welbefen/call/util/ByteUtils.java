package com.welbefen.call.util;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the intercom packets. Numbers are big-endian (network order).
 */
public class ByteUtils {

    /** The big-endian value of 1 to 4 bytes. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Four big-endian bytes of the value. */
    public static byte[] toBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** The ASCII bytes of the text. */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Hex with a space between bytes, for the logs. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
