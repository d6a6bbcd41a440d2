package com.galdaro.gateway.Http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 16-character key; the cipher text is Base64 text without line
 * breaks, so it can be kept in JSON and sent as UTF-8 over UDP.
 */
public class EncryptUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static String aesEncrypt(String content, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		byte[] out = cipher.doFinal(content.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String aesDecrypt(String content, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		byte[] out = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}
}
