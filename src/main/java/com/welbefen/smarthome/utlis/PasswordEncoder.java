/*
 * MD5 of the UTF-8 bytes, written as lower-case hex.
 */
package com.welbefen.smarthome.utlis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hash: MD5 as lower-case hex.
 */
public class PasswordEncoder {

	public static String encode(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes -1 print as ff, and %02x pads 0x0a to 0a, so 16 bytes always give
				// 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
