/*
 * Holds one framed message: four 16-bit header fields and an optional payload. toByteArray writes
 * the same little-endian header layout that LFWParser reads back, so the two are inverses.
 */
package com.ralvetec.lfw;

public class LFWMessage {
    public int msgID;
    public int address;
    public int sender;
    public int length;
    public byte[] pcData;

    public LFWMessage() {
    }

    public LFWMessage(int msgID, int address, int sender, int length) {
        this.msgID = msgID;
        this.address = address;
        this.sender = sender;
        this.length = length;

        // A length of zero or less leaves pcData null, and toByteArray then copies nothing.
        if (this.length > 0) {
            this.pcData = new byte[length];
        } else {
            this.pcData = null;
        }
    }

    @Override
    public String toString() {
        String txt = "";
        txt += "LFW: id=" + this.msgID;
        txt += ", address=" + this.address;
        txt += ", sender=" + this.sender;
        txt += ", length=" + this.length;

        return txt;
    }

    public byte[] toByteArray() {
        // The 8-byte header comes first, so a length of 3 gives an 11-byte array. Only the low 16
        // bits of each field are written, and pcData must hold at least length bytes.
        byte[] data = new byte[length + 8];
        int index = 0;
        Util.convertToByte16(data, index, this.msgID); index += 2;
        Util.convertToByte16(data, index, this.address); index += 2;
        Util.convertToByte16(data, index, this.sender); index += 2;
        Util.convertToByte16(data, index, this.length); index += 2;
        for (int i = 0; i < length; i++) {
            data[index++] = pcData[i];
        }
        return data;
    }
}
