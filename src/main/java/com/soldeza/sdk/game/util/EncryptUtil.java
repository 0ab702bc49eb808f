/*
 * Hashes text to lowercase hex MD5 over its UTF-8 bytes.
 */
package com.soldeza.sdk.game.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {
	//小写十六进制的MD5
	public static String encodeByMD5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps leading zeros and treats bytes as unsigned, e.g. 0x0A gives "0a" and
				// -1 gives "ff", so the result is always 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
