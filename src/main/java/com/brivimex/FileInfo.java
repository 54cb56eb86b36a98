/*
 * Holds a file's header fields and packs them into a 16-byte buffer: a 32-bit length at offset 0,
 * then six 16-bit values at offsets 4 to 14 in field order.
 */
package com.brivimex;

import com.ralvetec.lfw.Util;

public class FileInfo {
	public int ulFileLength;
	public int usFileType;
	public int usCrc;
	public int usVersion;
	public int usDate;
	public int usStatus;
	public int usInstalled;

	public byte[] toByteArray() {
		byte[] buffer = new byte[16];
		Util.convertToByte32(buffer, 0, ulFileLength);
		Util.convertToByte16(buffer, 4, usFileType);
		Util.convertToByte16(buffer, 6, usCrc);
		Util.convertToByte16(buffer, 8, usVersion);
		Util.convertToByte16(buffer, 10, usDate);
		Util.convertToByte16(buffer, 12, usStatus);
		Util.convertToByte16(buffer, 14, usInstalled);
		
		return buffer;
	}
}
