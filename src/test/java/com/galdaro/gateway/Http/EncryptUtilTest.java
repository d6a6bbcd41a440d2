/*
 * Checks that EncryptUtil round-trips nested encryption: a password encrypted under one key inside
 * JSON, and the whole JSON encrypted under a second key. The cipher text must use only Base64
 * characters, and decrypting the inner value with the outer key must not yield the password.
 */
package com.galdaro.gateway.Http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdaro.smarthome.anypad.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilTest {

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    @Test
    public void cipherTextIsPlainTextThatDecryptsWithItsKeyOnly() throws Exception {
        // Login_Auto_Backup keeps the password in JSON under one key; Thread_IP_Change sends the
        // whole account JSON over UDP (as UTF-8) under the other, and UDPServer_IP_Change reads it.
        JSONObject account = new JSONObject();
        account.put("account", "user2024");
        account.put("password", EncryptUtil.aesEncrypt("p@ss-W0rd", "YOUR_AES_KEY_16B"));
        // The long name makes the cipher text long enough that line-wrapped Base64 would include
        // line breaks, which the pattern below would reject.
        account.put("name", "客厅平板 living-room tablet, long enough for several Base64 lines");
        String wire = EncryptUtil.aesEncrypt(account.toString(), "PLACEHOLDER_KEY2");
        assertTrue(wire, wire.matches("[A-Za-z0-9+/=]+"));

        JSONObject back = new JSONObject(EncryptUtil.aesDecrypt(wire, "PLACEHOLDER_KEY2"));
        assertEquals(account.getString("name"), back.getString("name"));
        assertEquals("p@ss-W0rd", EncryptUtil.aesDecrypt(back.getString("password"), "YOUR_AES_KEY_16B"));

        boolean opened;
        // A wrong key may either throw or return other text. Both cases count as not opened.
        try {
            opened = "p@ss-W0rd".equals(EncryptUtil.aesDecrypt(back.getString("password"), "PLACEHOLDER_KEY2"));
        } catch (Exception e) {
            opened = false;
        }
        assertFalse(opened);
    }
}
