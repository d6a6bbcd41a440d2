/*
 * Turns hex strings into raw bytes and builds and checks the "b050" frames exchanged with thin
 * gateways. strLength adds the header and length byte, and validate checks a received frame
 * against CRC16M.getBufHexStr.
 */
package com.galdaro.gateway.thinCommunication;

import com.galdaro.gateway.crc.CRC16M;

public class CommandDataEncapsulation {
	private static String SEND_STATE = "0200";


	/**
	 * Parses s two hex digits at a time into buf and returns the byte count s.length()/2, so buf
	 * must hold at least that many. A null buf returns 0 without reading s.
	 */
	public static int stringToHex(String s, byte[] buf) throws Exception {
		int nLen;
		if (buf == null)
			nLen = 0;
		else {
			nLen = s.length() / 2;
			if ((s.length() % 2) != 0) {
				throw new Exception("String is wrong length");
			}
			for (int i = 0; i < nLen; i++) {
				int nStart = i * 2;
				int nEnd = i * 2 + 2;
				try {
					buf[i] = (byte) Integer.parseInt(s.substring(nStart, nEnd),
							16);
				} catch (Exception e) {
					throw new Exception("String has Illegal character");
				}
			}
		}
		return nLen;
	}

	/**
	 * True only when CRC16M.getBufHexStr, fed the frame minus its last six hex characters and
	 * lowercased, reproduces the whole input; anything under 16 characters is rejected.
	 */
	public static boolean validate(String str) throws Exception {
		int length = str.length();
		boolean flag = false;
		if (length < 16)
			return false;
		String data = str.substring(0, length - 6);
		String crcTemp = CRC16M.getBufHexStr(data);

		if (crcTemp.toLowerCase().equals(str)) {
			flag = true;
		}
		return flag;
	}

	/**
	 * The length byte is payload bytes plus 2, e.g. "1b89" gives 2+2=4, so the result is
	 * "b050041b89"; a value above 0xff yields three digits and is not padded.
	 */
	public static String strLength(String str) {
		String length = Integer.toHexString(((str.length()) / 2) + 2);
		if (length.length() != 2)
			length = "0" + length;
		return "b050" + length + str;
	}
}
