/*
 * Hashes a string with SHA-1 and returns the digest as 40 hex characters.
 */
package com.torsazo.wear.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Util {
	public static String SHA1(String inStr)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = null;
		byte[] buffer = inStr.getBytes("iso-8859-1");
		// ISO-8859-1 encodes one byte per char, so inStr.length() covers the whole buffer.
		md.update(buffer, 0, inStr.length());
		digest = md.digest();
		return convertToHex(digest);
	}

	// Lower-case hex, high nibble first
	private static String convertToHex(byte[] rByte) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rByte.length; i++) {
			// Example: the byte 0xA5 gives the high nibble 10, written as 'a', then the low nibble
			// 5, giving "a5".
			int column = (rByte[i] >>> 4) & 0x0f;
			for (int j = 0; j < 2; j++) {
				if (column >= 0 && column <= 9) {
					sb.append((char) (column + '0'));
				} else {
					sb.append((char) ((column - 0x0a) + 'a'));
				}
				column = rByte[i] & 0x0f;
			}
		}
		return sb.toString();
	}
}
