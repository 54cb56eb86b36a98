/*
 * Static helpers for the byte layouts used by the message classes. They read and write
 * little-endian 8-, 16- and 32-bit integers at an offset, with signed variants that sign-extend.
 * Other helpers copy byte ranges and read NUL-terminated text from a buffer. None of them checks
 * bounds, so an offset past the end of the array throws ArrayIndexOutOfBoundsException.
 */
package com.ralvetec.lfw;

import java.io.UnsupportedEncodingException;

public class Util {

    public static void print(String tag, String txt) {
    }

    // Multi-byte values are little-endian.
    public static int convertToUint16(byte[] buffer, int index) {
        int value = 0;
        // The loop starts at the high byte and shifts it up, so bytes 34 12 give 0x1234.
        for (int i = 1; i >= 0; i--) {
            value = (value << 8) | (buffer[index + i] & 0xFF);
        }
        return value;
    }
    public static int convertToInt16(byte[] buffer, int index) {
        int n = convertToUint16(buffer, index);
        // Bit 15 marks a negative value, so filling the upper bits turns 0xFFFE into -2.
        if ((n & 0x8000) != 0) {
            n |= 0xFFFF0000;
        }
        return n;
    }
    public static int convertToUint32(byte[] buffer, int index) {
        int value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (buffer[index + i] & 0xFF);
        }
        return value;
    }
    public static int convertToUint8(byte[] buffer, int index) {
        int data = buffer[index] & 0xFF;
        return data;
    }
    public static int convertToInt8(byte[] buffer, int index) {
        int data = buffer[index] & 0xFF;
        // Bit 7 marks a negative value, so 0xFF becomes -1.
        if ((data & 0x80) != 0) {
            data |= 0xFFFFFF00;
        }
        return data;
    }
    public static void convertToByte16(byte[] buffer, int index, int value) {
        buffer[index + 0] = (byte) ((value >> 0) & 0xFF);
        buffer[index + 1] = (byte) ((value >> 8) & 0xFF);
    }
    public static void convertToByte32(byte[] buffer, int index, int value) {
        buffer[index + 0] = (byte) ((value >> 0) & 0xFF);
        buffer[index + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[index + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[index + 3] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Returns the tail from index to the end; an index equal to the array length gives an empty
     * array.
     */
    public static byte[] copy(byte[] data, int index) {
        int len = data.length - index;
        byte[] buffer = new byte[len];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = data[i + index];
        }
        return buffer;
    }
    public static void memcpy(byte[] dest, int destPos, byte[] src, int srcPos, int count) {
        for (int i = 0; i < count; i++) {
            dest[destPos + i] = src[srcPos + i];
        }
    }
    /**
     * Each byte becomes one char with no charset decoding, and reading stops at a NUL byte or at
     * the end of the array.
     */
    public static String extractString(byte[] data, int pos) {
        int len = data.length;
        String txt = "";
        byte b = data[pos];
        while (b != '\0') {
            txt += (char)b;
            pos++;
            if (len <= pos) {
                break;
            }
            b = data[pos];
        }
        return txt;
    }
    public static String extractName(byte[] buffer, int pos) {
        String name = "";
        byte[] b = new byte[100];
        byte ch = buffer[pos];
        int len = 0;
        // At most 100 bytes are copied, so longer names are cut off.
        while (ch != '\0' && len < b.length) {
            b[len] = ch;
            pos++;
            len++;
            if (buffer.length <= pos) {
                break;
            }
            ch = buffer[pos];
        }
        try {
            // Slots of b that were never filled stay zero, and trim removes them along with any
            // leading or trailing spaces.
            name = new String(b, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return name;
    }
    public static String extractStringWithLength(byte[] data, int pos, int max) {
        int len = 1;
        String txt = "";
        byte b = data[pos];
        while (b != '\0') {
            txt += (char)b;
            // len counts the characters already appended, so a max of 3 returns at most three
            // characters even without a NUL.
            if (len == max) {
                break;
            }
            pos++;
            len++;
            b = data[pos];
        }
        return txt;
    }

}
