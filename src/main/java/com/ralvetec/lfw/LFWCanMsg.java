/*
 * Holds one CAN frame and builds it from a 13-byte record: a little-endian 32-bit id at index,
 * eight data bytes at index+4, then a one-byte length at index+12.
 */
package com.ralvetec.lfw;

public class LFWCanMsg {
    public byte[] pcData = new byte[8];
    public int id;
    public int length;

    public LFWCanMsg() {
    }

    public static LFWCanMsg create(byte[] buffer, int index) {
        LFWCanMsg message = new LFWCanMsg();
        message.id = Util.convertToUint32(buffer, index);
        for (int i = 0; i < 8; i++) {
            message.pcData[i] = buffer[index + 4 + i];
        }
        message.length = Util.convertToUint8(buffer, index + 12);
        return message;
    }
}
