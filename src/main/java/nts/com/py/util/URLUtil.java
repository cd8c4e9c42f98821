/*
 * Three independent string helpers: URL-safe Base64 decoding to UTF-8, lookup of one value in a
 * query string, and percent decoding.
 */
package nts.com.py.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class URLUtil {

	public static String decode(String rp) {
		if(rp == null) {
			return null;
		}
		try {
			return new String(Base64.getUrlDecoder().decode(rp), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String getURLParam(String name, String query) {
		for(String pair : query.split("&")) {
			// The first match wins and its value stays percent-encoded; a pair that starts with ?
			// never matches, and query must not be null.
			if(pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	public static String decodeUTF8(String s) {
		return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
