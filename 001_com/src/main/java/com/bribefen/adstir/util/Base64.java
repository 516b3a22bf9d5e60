/*
 * Encodes bytes as padded Base64 text, using the standard alphabet, or '-' and '_' in place of '+'
 * and '/' when options has the URL_SAFE bit (16); other bits are ignored.
 */
package com.bribefen.adstir.util;

/**
 * Base64 encoding over the JDK's encoders, with the option of the URL-safe alphabet.
 */
public class Base64 {
	public static final int URL_SAFE = 16;

	public static String encodeBytes(byte[] source, int options) {
		java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0
				? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(source);
	}
}
