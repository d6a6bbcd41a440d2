package com.galdaro.gateway.register;

import java.security.MessageDigest;

/**
 * Checks of the sign-in input, and the MD5 the user service gets instead of the password.
 */
public class Utils {

	/**
	 * 0 valid; 1 user name empty; 2 user name not 6-20 letters and digits; 3 password empty;
	 * 4 password has characters other than visible ASCII.
	 */
	public static int inputValidCheck(String userName, String password) {
		if (userName == null || userName.length() == 0) {
			return 1;
		}
		if (!userName.matches("[A-Za-z0-9]{6,20}")) {
			return 2;
		}
		if (password == null || password.length() == 0) {
			return 3;
		}
		if (!password.matches("[\\x21-\\x7e]+")) {
			return 4;
		}
		return 0;
	}

	/** MD5 of the UTF-8 text as 32 lower-case hex characters. */
	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
