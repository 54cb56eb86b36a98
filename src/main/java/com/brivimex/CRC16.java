/*
 * Computes a 16-bit CRC with polynomial 0x1021 and start value 0xFFFF, taking each byte bit by
 * bit, most significant bit first; reset restores the start value between runs.
 */
package com.brivimex;

public class CRC16 {
	private int crc;
	private int polynomial;
	
	CRC16() {
		crc = 0xffff;
		polynomial = 0x1021;
	}
	
	void reset() {
		crc = 0xffff;
	}
	
	void update(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			byte b = data[i];
			for (int u = 0; u < 8; u++) {
				int incrc_15 = (((b >> (7 - u)) & 1) == 1 ? 1 : 0);
				int crc_15 = ((crc >> 15) & 1) == 1 ? 1 : 0;
				crc = (crc << 1);
				if ((incrc_15 ^ crc_15) != 0) {
					crc = crc ^ polynomial;
				}
			}       
		}
		// Bits above 16 are cleared only here, once every byte has been processed. Only bit 15 is
		// tested and the polynomial touches only the low 16 bits, so the higher bits never change
		// the result.
		crc &= 0xffff;
	}
	
	public int getValue() {
		return crc;
	}
}
