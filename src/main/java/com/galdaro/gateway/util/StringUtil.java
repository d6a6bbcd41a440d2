package com.galdaro.gateway.util;

import com.galdaro.gateway.bean.DeviceBean;

/**
 * Hex and text helpers for the Zigbee frames.
 */
public class StringUtil {

	/** Substring that returns "" instead of throwing when the range does not fit. */
	public static String subStr(String str, int start, int end) {
		if (str == null || start < 0 || end > str.length() || start > end) {
			return "";
		}
		return str.substring(start, end);
	}

	/** Hex text to int. */
	public static int to10(String hex) {
		return Integer.parseInt(hex.trim(), 16);
	}

	/** Int to lower-case hex, not padded. */
	public static String to16(int value) {
		return Integer.toHexString(value);
	}

	/** Left-pads with "0" to 4 characters. */
	public static String formatStr(String str) {
		if (str == null) {
			str = "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < 4; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/** Channel key byte of a device: 01 -> 01, 02 -> 02, 03 -> 04, else 08. */
	public static String key(DeviceBean dev) {
		String num = dev.getDeviceNum();
		if ("01".equals(num)) {
			return "01";
		} else if ("02".equals(num)) {
			return "02";
		} else if ("03".equals(num)) {
			return "04";
		}
		return "08";
	}

	/** Room id as the 4 hex characters of the "8c" frame. */
	public static String roomId(int roomId) {
		return formatStr(Integer.toHexString(roomId));
	}

	/** IEEE-754 float from 8 hex characters (big-endian). */
	public static Float toFloat(String hex) {
		return Float.intBitsToFloat((int) Long.parseLong(hex, 16));
	}

	/** IEEE-754 bits of a float as 8 lower-case hex characters (big-endian). */
	public static String floatToByteString(float value) {
		String str = Integer.toHexString(Float.floatToIntBits(value));
		while (str.length() < 8) {
			str = "0" + str;
		}
		return str;
	}

	/** Lower-case hex of the first len bytes. */
	public static String byte2HexStr(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	/** Hex text to the text of its bytes; NUL bytes are dropped. */
	public static String toStringHex(String hex) {
		if (hex == null) {
			return "";
		}
		hex = hex.trim();
		byte[] buf = new byte[hex.length() / 2];
		int n = 0;
		for (int i = 0; i < buf.length; i++) {
			try {
				byte b = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
				if (b != 0) {
					buf[n++] = b;
				}
			} catch (NumberFormatException e) {
				return hex;
			}
		}
		try {
			return new String(buf, 0, n, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(buf, 0, n);
		}
	}

	/** Now, epoch milliseconds. */
	public static long getTimeNow() {
		return System.currentTimeMillis();
	}
}
