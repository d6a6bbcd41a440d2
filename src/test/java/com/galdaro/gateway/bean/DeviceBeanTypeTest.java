/*
 * Builds a DeviceBean from a hex ctrl id, setting both the raw id and its parsed value, and checks
 * the type number and the DevTypeEnum kind it reports.
 */
package com.galdaro.gateway.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ctrl id a join frame carries decides the type every device screen switches on. */
public class DeviceBeanTypeTest {

    private static DeviceBean device(String ctrlId) {
        DeviceBean dev = new DeviceBean();
        dev.setDevice_com(ctrlId);
        // The ctrl id is parsed as hex, so "2d" becomes 45.
        dev.setDevType(Integer.valueOf(ctrlId, 16));
        return dev;
    }

    @Test
    public void ctrlIdsMapToTheTypesTheScreensUse() {
        // Pairs of ctrl id and expected type number. The last pair expects -1.
        String[][] cases = {
            {"7f", "0"}, {"01", "11"}, {"04", "11"}, {"05", "1"}, {"08", "1"}, {"09", "2"},
            {"0a", "2"}, {"0b", "10"}, {"0c", "7"}, {"0d", "3"}, {"0e", "9"}, {"0f", "4"},
            {"10", "6"}, {"11", "13"}, {"12", "15"}, {"13", "8"}, {"14", "16"}, {"15", "14"},
            {"16", "12"}, {"17", "50"}, {"18", "51"}, {"24", "63"}, {"25", "64"}, {"28", "65"},
            {"2b", "66"}, {"2d", "72"}, {"30", "75"}, {"31", "-1"},
        };
        for (String[] c : cases) {
            // The failure message names the ctrl id that mapped wrongly.
            assertEquals("ctrl id " + c[0], Integer.parseInt(c[1]), device(c[0]).getDevType_Int());
        }
    }

    @Test
    public void hvacCtrlIdsGiveTheirDeviceKinds() {
        assertEquals(DevTypeEnum.AirConditioner, device("2d").getDevType());
        assertEquals(DevTypeEnum.ElectricHeat, device("2e").getDevType());
        assertEquals(DevTypeEnum.WaterHeat, device("2f").getDevType());
        assertEquals(DevTypeEnum.Ventilation, device("30").getDevType());
    }
}
