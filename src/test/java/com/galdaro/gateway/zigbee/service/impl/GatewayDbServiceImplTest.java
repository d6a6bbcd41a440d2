/*
 * Exercises GatewayDbServiceImpl against the real local SQLite database under Robolectric. setUp
 * opens the LocalDatabaseHold singleton into MainActivity.mdb before building the service and
 * registering it on App. The tests cover a device read-back with its version stamp, and a room
 * deletion that moves its devices and jd rows to room 1. They also cover client registration,
 * including an ID that contains a quote, and a table wipe followed by two initData calls. tearDown
 * clears the singletons so the next test opens a fresh holder.
 */
package com.galdaro.gateway.zigbee.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdaro.gateway.bean.ClientBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.MainActivity;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GatewayDbServiceImplTest {

    private App app;
    private GatewayDbServiceImpl db;

    @Before
    public void setUp() {
        // As MainActivity does: open the holder, then build the service (its DAO keeps mdb).
        app = (App) RuntimeEnvironment.getApplication();
        // Order matters: mdb must be assigned and opened before the service is constructed.
        MainActivity.mdb = LocalDatabaseHold.getInstance(app);
        MainActivity.mdb.open();
        db = new GatewayDbServiceImpl(MainActivity.mdb, app);
        // Code that reaches the database through App, such as the version stamp read by getVer,
        // then uses this service.
        app.setDb(db);
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * Fills every field the insert needs and returns the same bean; the tests read its device_id
     * after addDev, so the insert is expected to set it.
     */
    private DeviceBean addDevice(String name, int room, String com, String adr) {
        DeviceBean dev = new DeviceBean();
        dev.setDeviceName(name);
        dev.setRoom_id(room);
        dev.setDevice_com(com);
        dev.setDeviceAdress(adr);
        dev.setDeviceIEAdress("00124b00033e96f6");
        dev.setDeviceNum("02");
        dev.setInfo("0");
        dev.setThinId(1);
        dev.setGangedEnableState(1);
        db.addDev(Collections.singletonList(dev));
        return dev;
    }

    @Test
    public void addedDeviceIsReadBack() {
        DeviceBean sent = addDevice("客厅灯", 1, "02", "1a2b");
        // All devices; only one has been added, so the list has size 1.
        List<DeviceBean> devs = db.getListDev(null, 0);
        assertEquals(1, devs.size());
        DeviceBean dev = devs.get(0);
        assertEquals(sent.getDevice_id(), dev.getDevice_id());
        assertEquals("客厅灯", dev.getDeviceName());
        assertEquals(1, dev.getRoom_id());
        assertEquals("02", dev.getDevice_com());
        assertEquals("1a2b", dev.getDeviceAdress());
        assertEquals("00124b00033e96f6", dev.getDeviceIEAdress());
        assertEquals("02", dev.getDeviceNum());
        assertEquals(1, dev.getThinId());
        // isEnable was never set on the bean, so true here comes from the stored row; ganged state
        // 1 reads back as true.
        assertTrue(dev.isEnable());
        assertTrue(dev.getGangedEnableState());
        assertTrue(dev.getDeviceAddTime() != null);
        // The write stamps the data version that the phones compare.
        assertTrue(app.getVer() > 0);
    }

    @Test
    public void deletedRoomHandsItsDevicesToRoomOne() {
        RoomBean rm = new RoomBean();
        rm.setRoomName("卧室");
        rm.setRoomOrder("2");
        assertEquals(1, db.addRm(rm));
        // Takes the new room's id from the last row of getRms, which is expected to be the one
        // just added.
        int roomId = db.getRms().get(db.getRms().size() - 1).getRoom_id();
        DeviceBean dev = addDevice("床头灯", roomId, "01", "3c4d");
        // A jd row in the same room shows whether deleteRm also moves jd rows, not just devices.
        db.execSql("insert into jd(jd_name,jd_device,type_id,room_id)values(?,?,0,?)",
                new Object[] { "离家", dev.getDevice_id(), roomId });

        db.deleteRm(roomId);
        for (RoomBean r : db.getRms()) {
            assertTrue(r.getRoom_id() != roomId);
        }
        assertEquals(1, db.getListDev(null, 0).get(0).getRoom_id());
        assertEquals("3c4d", db.getListDevByRoomId(1).get(0).getDeviceAdress());
        // The jd row follows its device into room 1.
        assertEquals(1, db.getJds("select * from jd where room_id=1").size());
    }

    @Test
    public void clientRegistersOnce() {
        long t = 1700000000000L;
        assertFalse(db.isRegister("860000000000001"));
        db.register("860000000000001", t);
        // An ID containing a single quote must be stored and found again, so both register and
        // isRegister have to cope with the apostrophe.
        db.register("o'brien-phone", t);
        assertTrue(db.isRegister("860000000000001"));
        assertTrue(db.isRegister("o'brien-phone"));
        assertFalse(db.isRegister("860000000000002"));
        // Updating an existing client must not add a row; the list still holds two clients.
        db.updateRegister("860000000000001", t + 1000);
        List<ClientBean> clients = db.getListClient();
        assertEquals(2, clients.size());
        assertEquals("860000000000001", clients.get(0).getRegister());
        assertEquals(DateUtil.getDateYear(t), clients.get(0).getTime());
    }

    @Test
    public void wipeThenInitDataLeavesTheSeedRows() {
        addDevice("客厅灯", 1, "02", "1a2b");
        db.register("860000000000001", 1700000000000L);
        // Changing the stored password makes the reseeded value "123456" visible after initData.
        db.execSql("update safe set psword='654321' where _type_id=1", null);
        // ManageGateway's wipe, then its initData(null); twice seeds once.
        for (String table : new String[] { "device", "jd", "log", "action", "ganged", "jd_action",
                "scene", "scene_list", "room", "safe", "sqlite_sequence" }) {
            // Clearing sqlite_sequence restarts the AUTOINCREMENT ids, so the device added at the
            // end gets id 1.
            db.execSql("DELETE   FROM " + table, null);
        }
        MainActivity.mdb.initData(null);
        // The second call must add nothing: the checks below expect exactly one room and one
        // scene.
        MainActivity.mdb.initData(null);

        assertEquals(0, db.getListDev(null, 0).size());
        assertFalse(db.isRegister("860000000000001"));
        // getSafe returns three values, and the password changed above is back to "123456".
        assertArrayEquals(new String[] { "123456", "0", "123456" }, db.getSafe());
        assertEquals(0, db.getVersion(3));
        assertTrue(db.getVersion(2) != -1);
        List<RoomBean> rooms = db.getRms();
        assertEquals(1, rooms.size());
        assertEquals(1, rooms.get(0).getRoom_id());
        List<SceneBean> scenes = db.getListScene();
        assertEquals(1, scenes.size());
        // The single seeded scene, with its stored info text.
        assertEquals("全开/全关", scenes.get(0).getSceneName());
        assertEquals("0009", scenes.get(0).getSceneInfo());
        // A device added after the wipe starts the ids again and lands in the seeded room.
        assertEquals(1, addDevice("客厅灯", 1, "02", "1a2b").getDevice_id());
        assertEquals(1, db.getListDevByRoomId(1).size());
    }
}
