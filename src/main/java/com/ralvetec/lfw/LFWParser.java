/*
 * Rebuilds LFWMessage frames from a byte stream, one byte per call to add. A frame is four
 * little-endian 16-bit fields (message id, address, sender, payload length) followed by that many
 * payload bytes. The fields below keep the partly read frame between calls, so bytes must be fed
 * in stream order to a single parser. add returns null until the last byte of a frame arrives,
 * then returns the message and starts over at the next frame's first byte.
 */
package com.ralvetec.lfw;

public class LFWParser {
    private static final int MSGID1     = 1;
    private static final int MSGID2     = 2;
    private static final int ADDRESS1   = 3;
    private static final int ADDRESS2   = 4;
    private static final int SENDER1    = 5;
    private static final int SENDER2    = 6;
    private static final int LENGTH1    = 7;
    private static final int LENGTH2    = 8;
    private static final int DATA       = 9;
    /**
     * Each case consumes one byte and moves to the next state; DATA repeats until the payload is
     * full.
     */
    private int state = MSGID1;

    private int msgID;
    private int address;
    private int sender;
    private int length;
    private byte[] pcData;
    private int pos;

    /**
     * Example: feeding 01 00 02 00 03 00 00 00 returns a message with id 1, address 2, sender 3
     * and length 0 on the eighth byte, because a zero length skips the DATA state.
     */
    public LFWMessage add(byte value) {
        switch (state) {
            case MSGID1:
                msgID = value & 0xFF;
                state = MSGID2;
                break;
            case MSGID2:
                msgID |= (value & 0xFF) << 8;
                state = ADDRESS1;
                break;
            case ADDRESS1:
                address = value & 0xFF;
                state = ADDRESS2;
                break;
            case ADDRESS2:
                address |= (value & 0xFF) << 8;
                state = SENDER1;
                break;
            case SENDER1:
                sender = value & 0xFF;
                state = SENDER2;
                break;
            case SENDER2:
                sender |= (value & 0xFF) << 8;
                state = LENGTH1;
                break;
            case LENGTH1:
                length = value & 0xFF;
                state = LENGTH2;
                break;
            case LENGTH2:
                length |= (value & 0xFF) << 8;
                // pos indexes the payload array and is reset for every frame.
                pos = 0;
                if (length > 0) {
                    pcData = new byte[length];
                    state = DATA;
                } else {
                    pcData = null;
                    state = MSGID1;
                    return createLFWMessage();
                }
                break;
            case DATA:
                pcData[pos++] = value;
                // The frame ends when pos reaches the declared length; state returns to MSGID1 so
                // the next byte starts a new header.
                if (length == pos) {
                    state = MSGID1;
                    return createLFWMessage();
                }
                break;
        }
        return null;
    }

    private LFWMessage createLFWMessage() {
        LFWMessage message = new LFWMessage();
        message.msgID = msgID;
        message.address = address;
        message.sender = sender;
        message.length = length;
        message.pcData = pcData;
        // The parser drops its reference, so the returned message alone holds the array and later
        // frames get a new one.
        pcData = null;
        return message;
    }
}
