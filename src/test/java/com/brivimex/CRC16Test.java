/*
 * Checks CRC16 against the CRC-16/CCITT-FALSE check value 0x29B1 for the ASCII digits 1 to 9.
 */
package com.brivimex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRC16Test {

	@Test
	public void matchesTheCcittFalseCheckValueAcrossSplitUpdates() {
		byte[] data = "123456789".getBytes();
		CRC16 crc = new CRC16();
		crc.update(data, 0, 4);
		// Updates of 4 and then 5 bytes must give the same value as one update of all 9, with
		// reset clearing the state in between.
		crc.update(data, 4, 5);
		assertEquals(0x29B1, crc.getValue());
		crc.reset();
		crc.update(data, 0, 9);
		assertEquals(0x29B1, crc.getValue());
	}
}
