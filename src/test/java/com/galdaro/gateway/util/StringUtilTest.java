/*
 * Plain JUnit checks, with no Android runtime, of the StringUtil helpers that read and build hex
 * frame text. They cover base conversion and zero-padding, float to and from four-byte hex,
 * single-byte hex output, hex-to-text, the channel key for a device number, and substring cuts
 * that yield "" instead of failing.
 */
package com.galdaro.gateway.util;

import static org.junit.Assert.assertEquals;

import com.galdaro.gateway.bean.DeviceBean;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void hexConversionsOfTheFrameFields() {
        assertEquals(255, StringUtil.to10("ff"));
        assertEquals("1a", StringUtil.to16(26));
        // formatStr left-pads to four hex digits: "1a" becomes "001a".
        assertEquals("001a", StringUtil.formatStr(StringUtil.to16(26)));
        assertEquals("001a", StringUtil.roomId(26));
        // HandlerDev's sensor values: 4 IEEE-754 bytes, big-endian; and back.
        assertEquals(25.5f, StringUtil.toFloat("41cc0000"), 0f);
        assertEquals(-10f, StringUtil.toFloat("c1200000"), 0f);
        assertEquals("41cc0000", StringUtil.floatToByteString(25.5f));
        // SceneActionActivity: a ctrl_id byte + 0x80, compared with lower-case frame text.
        assertEquals("82", StringUtil.byte2HexStr(new byte[] { (byte) (0x02 + 128), 0x11 }, 1));
        // The trailing zero byte does not appear in the result.
        assertEquals("V1", StringUtil.toStringHex("563100"));
    }

    @Test
    public void channelKeyFollowsTheDeviceNumber() {
        // Device number n maps to the hex byte with bit n-1 set: "03" gives 0x04 and "04" gives
        // 0x08.
        String[][] cases = { { "01", "01" }, { "02", "02" }, { "03", "04" }, { "04", "08" } };
        for (String[] c : cases) {
            DeviceBean dev = new DeviceBean();
            dev.setDeviceNum(c[0]);
            // The device number is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], StringUtil.key(dev));
        }
    }

    @Test
    public void subStrGivesEmptyOutsideTheText() {
        String frame = "b0500a1b";
        assertEquals("0a", StringUtil.subStr(frame, 4, 6));
        assertEquals("1b", StringUtil.subStr(frame, 6, frame.length()));
        // CtrlZigbeeDaoImpl / HandlerDev cut from the end of short or missing frames.
        assertEquals("", StringUtil.subStr(frame, frame.length() - 14, frame.length() - 10));
        // The end index 10 is past the 8-character frame, so the result is "" rather than a
        // partial "1b".
        assertEquals("", StringUtil.subStr(frame, 6, 10));
        assertEquals("", StringUtil.subStr(null, 6, 8));
    }
}
