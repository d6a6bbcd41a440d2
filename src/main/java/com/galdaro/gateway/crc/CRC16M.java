package com.galdaro.gateway.crc;

/**
 * Check of the thin-gateway frames: CRC-16/MODBUS (init FFFF, reflected polynomial A001) over
 * the bytes of the hex frame from "b050" to the end of the payload, appended low byte first,
 * followed by the end byte "23". So a frame grows by 6 hex characters, the length that
 * CommandDataEncapsulation.validate and HandlerDev.validate strip off.
 */
public class CRC16M {
	private static final String TAIL = "23";

	/** CRC-16/MODBUS of the bytes. */
	public static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc & 0xFFFF;
	}

	/** The hex frame followed by its CRC (low byte first, lower case) and "23". */
	public static String getBufHexStr(String hex) throws Exception {
		if (hex == null || hex.length() % 2 != 0) {
			throw new Exception("String is wrong length");
		}
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			try {
				buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			} catch (NumberFormatException e) {
				throw new Exception("String has Illegal character");
			}
		}
		int crc = crc16(buf, buf.length);
		return hex + String.format("%02x%02x", crc & 0xFF, (crc >> 8) & 0xFF) + TAIL;
	}
}
