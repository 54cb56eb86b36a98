/*
 * Encodes two frames, one with three data bytes and one with none, and feeds them byte by byte
 * through one parser. The parser must return null until each frame's last byte and then the
 * decoded message.
 */
package com.ralvetec.lfw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LFWParserTest {

	@Test
	public void framesRoundTripThroughTheParserOneByteAtATime() {
		LFWMessage sent = new LFWMessage(2001, 57, 244, 3);
		sent.pcData = new byte[] {1, (byte) 0xFF, 7};
		LFWMessage empty = new LFWMessage(2019, 57, 244, 0);
		byte[] first = sent.toByteArray();
		byte[] second = empty.toByteArray();
		// The header is four little-endian 16-bit fields (id, address, sender, length): 2001 is
		// 0x07D1, giving 0xD1, 7. The three data bytes follow.
		assertArrayEquals(new byte[] {(byte) 0xD1, 7, 57, 0, (byte) 244, 0, 3, 0, 1, (byte) 0xFF, 7}, first);

		LFWParser parser = new LFWParser();
		for (int i = 0; i < first.length - 1; i++)
			assertNull(parser.add(first[i]));
		LFWMessage got = parser.add(first[first.length - 1]);
		assertEquals(2001, got.msgID);
		assertEquals(57, got.address);
		assertEquals(244, got.sender);
		assertArrayEquals(sent.pcData, got.pcData);
		// The same parser continues with the second frame, so it must have reset its state after
		// the first.
		for (int i = 0; i < second.length - 1; i++)
			assertNull(parser.add(second[i]));
		got = parser.add(second[second.length - 1]);
		assertEquals(2019, got.msgID);
		assertEquals(0, got.length);
	}
}
