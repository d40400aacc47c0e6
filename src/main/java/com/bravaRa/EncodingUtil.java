/*
 * Mirrors JavaScript's URI component escaping on top of form encoding.
 */
package com.bravaRa;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * JavaScript's encodeURIComponent and decodeURIComponent.
 */
public class EncodingUtil {

	public static String encodeURIComponent(String s) {
		try {
			// Form encoding writes spaces as + and escapes !'()~, so these are undone: "a b!"
			// becomes "a%20b!".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String decodeURIComponent(String s) {
		if (s == null)
			return null;
		try {
			// Escaping + first keeps it a plus instead of a space.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
