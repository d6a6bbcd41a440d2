package com.galdaro.gateway.crc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdaro.gateway.thinCommunication.CommandDataEncapsulation;

import org.junit.Test;

public class CRC16MTest {

    // The two sample frames of gateway/Testdata.
    private static final String SAMPLE1 = "b050170f020000016c1400124b00033e96f600016c140200327923";
    private static final String SAMPLE2 = "b0501610040117f80300124b00033e97cd0006f8030200846723";

    @Test
    public void testdataFramesAgainstTheCheck() throws Exception {
        // Sample 1: CRC-16/MODBUS over "b050" to "0200", low byte first, then "23".
        assertEquals(SAMPLE1, CRC16M.getBufHexStr(SAMPLE1.substring(0, SAMPLE1.length() - 6)));
        assertTrue(CommandDataEncapsulation.validate(SAMPLE1));
        // Sample 2 carries "8467", which no usual CRC-16 gives for its bytes (MODBUS: "a070"):
        // a hand-typed sample, and the receive path must drop it.
        assertEquals("a07023", CRC16M.getBufHexStr(SAMPLE2.substring(0, SAMPLE2.length() - 6))
                .substring(SAMPLE2.length() - 6));
        assertFalse(CommandDataEncapsulation.validate(SAMPLE2));
    }

    @Test
    public void validateDropsDamagedFramesAndFramesTheSendersBuild() throws Exception {
        // One payload digit changed, a short frame, and the frame in upper case (the receivers
        // lower-case the hex before they check it).
        assertFalse(CommandDataEncapsulation.validate(SAMPLE1.replace("3e96", "3e97")));
        assertFalse(CommandDataEncapsulation.validate("b05002a1b223"));
        assertFalse(CommandDataEncapsulation.validate(SAMPLE1.toUpperCase()));
        // UDPServer's discovery broadcast: strLength, then the check; its length byte counts the
        // bytes after it up to the CRC, which is how InputThread cuts a frame from the stream.
        String frame = CRC16M.getBufHexStr(CommandDataEncapsulation.strLength("ff01" + "0100007f" + "3533"));
        assertTrue(CommandDataEncapsulation.validate(frame));
        assertEquals(frame.length(), 8 + Integer.parseInt(frame.substring(4, 6), 16) * 2);
    }
}
