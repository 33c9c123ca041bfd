package com.calnera.ps.extlog.util;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 encoding of keys and signatures, handed to commons-codec.
 */
public class Base64Coder {

	public static char[] encode(byte[] data) {
		return Base64.encodeBase64String(data).toCharArray();
	}

	public static byte[] decode(String s) {
		// commons-codec skips characters outside the Base64 alphabet rather than rejecting them.
		return Base64.decodeBase64(s);
	}
}
