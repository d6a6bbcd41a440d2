package com.galdaro.gateway.util;

import java.net.URLDecoder;

/**
 * Text coding helpers.
 */
public class CharTools {

	/** URL-decodes UTF-8 text; text that is not valid URL coding comes back unchanged. */
	public static String Utf8URLdecode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
