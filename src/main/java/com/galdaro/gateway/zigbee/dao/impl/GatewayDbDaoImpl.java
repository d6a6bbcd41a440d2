/*
 * Maps the gateway's local SQLite tables (devices, rooms, scenes, actions, appliances, thin
 * gateways, safe records and configer entries) to bean objects and back, through one shared
 * instance returned by getSingle. Each read builds an SQL string, runs it on the LocalDatabaseHold
 * held in db, copies Cursor rows into beans, and closes the cursor in a finally block. Most writes
 * build an SQL string and hand it to execSql. Text values are spliced into the SQL through escape,
 * and several methods run whole SQL strings supplied by the caller. Exceptions are caught and at
 * most printed, so callers get an empty list, null, -1, 0 or a partly filled result instead of an
 * exception.
 */
package com.galdaro.gateway.zigbee.dao.impl;

import android.database.Cursor;

import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.ClientBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.JDActionBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.bean.KTBean;
import com.galdaro.gateway.bean.LogInfoBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.bean.SceneListDevice;
import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.zigbee.dao.GatewayDbDao;
import com.galdaro.smarthome.anypad.MainActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GatewayDbDaoImpl implements GatewayDbDao {
	/**
	 * Reference copied from MainActivity.mdb once, in the constructor, and used by every query and
	 * update here; reassigning MainActivity.mdb later does not change this field.
	 */
	private LocalDatabaseHold db;
	/**
	 * Lazily created shared instance; getSingle builds it on the first call.
	 */
	private static GatewayDbDaoImpl gdi;

	/**
	 * Private, so the only way to get an instance is getSingle; MainActivity.mdb must already be
	 * set when the first call happens, or db stays null and every later query throws inside its
	 * try block.
	 */
	private GatewayDbDaoImpl() {
		db = MainActivity.mdb;
	}

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static GatewayDbDaoImpl getSingle() {

		if (gdi == null) {
			gdi = new GatewayDbDaoImpl();
		}
		return gdi;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escape(Object value) {
		// Doubles each single quote so that a value placed between quotes in an SQL literal stays
		// one literal, e.g. O'Neil becomes O''Neil; a null argument becomes the four-letter text
		// null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public int getDevs() {
		Cursor c = null;
		try {
			String sql = "select DISTINCT  device_adress from device";
			c = db.rawQuery(sql, null);
			return c.getCount();
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return 0;
	}

	@Override
	public List<JDActionBean> getJbs() {
		String sql = "select * from jd_action";
		List<JDActionBean> list = new ArrayList<JDActionBean>();
		Cursor c = null;

		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				JDActionBean jb = new JDActionBean();
				jb.setJdActionId(c.getInt(c
						.getColumnIndexOrThrow("jd_action_id")));
				jb.setActionName(c.getString(c
						.getColumnIndexOrThrow("action_name")));
				jb.setJdTypeId(c
						.getInt(c.getColumnIndexOrThrow("jd_type_id")));
				list.add(jb);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}
	@Override
	public List<ClientBean> getListClient() {
		String sql = "select * from safe where _type_id=5";
		List<ClientBean> list = new ArrayList<ClientBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				ClientBean cb = new ClientBean();
				cb.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
				cb.setRegister(c.getString(c.getColumnIndexOrThrow("psword")));
				cb.setTime(c.getString(c.getColumnIndexOrThrow("psword_")));
				list.add(cb);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public boolean isRegister(String register) {
		String sql = "select psword from safe where psword='" + escape(register)
				+ "' and _type_id=5";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			return c.moveToFirst();
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}
	@Override
	public void register(String register,long time) {
		// Stores the time as the text DateUtil.getDateYear gives, in psword_, next to the register
		// string in psword, under type 5 so isRegister and getListClient find it.
		String sql = "insert into safe(psword,psword_,_type_id)values('"+escape(register)+"','"+DateUtil.getDateYear(time)+"',5)";
		execSql(sql);
	}
	
	@Override
	public void updateRegister(String register,long time) {
		// Writes the raw time number into the delay column of the matching type-5 rows, unlike
		// register, which stores a formatted date in psword_; no row changes if the register
		// string is not present.
		String sql = "update safe set delay="+time+" where psword='"+escape(register)+"' and _type_id=5";
		execSql(sql);
	}
	@Override
	public void addDev(List<DeviceBean> dev) {
		// Delegates the batch insert to LocalDatabaseHold.addDev; the single-device overload
		// further down builds its own insert instead.
		db.addDev(dev);
	}

	/**
	 * 获取所有设备
	 */
	@Override
	public List<DeviceBean> getListDev() {
		// Rows come back ordered by device_id.
		String sql = "select * from device order by device_id";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setGangedEnableState(c.getInt(c.getColumnIndexOrThrow("gangedEnable")));//联动
				dev.setIs_repair(c.getInt(c.getColumnIndexOrThrow("is_repair")));
				// The ctrl_id text is read as hexadecimal to give the device type, e.g. "10" gives
				// 16 and "7f" gives 127; a ctrl_id that is not hex throws NumberFormatException,
				// which the outer catch turns into ending the loop and returning only the devices
				// read so far.
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));

				// State, control type and value are not stored in the table; each bean starts from
				// these fixed defaults.
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				// Devices whose ctrl_id is exactly "10" start with a fixed text value, every other
				// type with "0"; the comparison is case-sensitive and on the raw column text.
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public DeviceBean getListDevById(int id) {
		String sql = "select * from device where device_id=" + id;
		DeviceBean dev = null;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setGangedEnableState(c.getInt(c.getColumnIndexOrThrow("gangedEnable")));//联动
				dev.setIs_repair(c.getInt(c.getColumnIndexOrThrow("is_repair")));
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return dev;
	}
	@Override
	public String getListDevAddrById(int id) {
		String sql = "select device_adress from device where device_id = "+id;
		String devAddr = "";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			// The do-while reads the current row before moving, so the first row is read without a
			// second moveToFirst check.
			c.moveToFirst();
			do {
				devAddr = c.getString(c.getColumnIndexOrThrow("device_adress"));
			} while (c.moveToNext());
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return devAddr;
	}
	@Override
	public String getCtrl_idAddrByaddr(String addr) {
		String sql = "select ctrl_id from device where device_adress = '"+ escape(addr)+"'";
		String devctrl_id = "";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			do {
				devctrl_id = c.getString(c.getColumnIndexOrThrow("ctrl_id"));
			} while (c.moveToNext());
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return devctrl_id;
	}

	@Override
	public List<DeviceBean> getListDevByCom(String com1) {
		String sql = "select * from device where ctrl_id='" + escape(com1) + "'";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setIs_repair(c.getInt(c.getColumnIndexOrThrow("is_repair")));
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<DeviceBean> getListDevByRoomId(int roomID) {
		// One row per distinct address in the room; for a grouped address with several rows SQLite
		// takes thin_id from one of them, so the beans carry only address and thin_id.
		String sql = "select  device_adress,thin_id from device where room_id=" + roomID + " group by device_adress";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public void addScene(SceneBean scene) {
		// Unlike most writes here, values are bound as parameters, so no escaping is needed; the
		// boolean alarm flag is stored as 1 or 0 and read back by getListScene through
		// setAlarmEnable.
		String sql = "insert into scene(scene_name,scene_info,scene_come_time,scene_out_time,dates,sceneAlarmEnable)values(?,?,?,?,?,?)";
		Object[] obj = new Object[6];
		obj[0] = scene.getSceneName();
		obj[1] = scene.getSceneInfo();
		obj[2] = scene.getComeTime();
		obj[3] = scene.getOutTime();
		obj[4] = scene.getDates();
		// true maps to 1 and false to 0.
		obj[5] = scene.getAlarmEnable() ? 1 : 0;
		try {
			db.execSQL(sql, obj);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteScene(SceneBean scene) {
		// Deletes by scene_id only; rows elsewhere that refer to this scene are left as they are.
		String sql = "delete  from scene where scene_id="
				+ scene.getScene_id();
		execSql(sql);
	}

	@Override
	public void updateScene(SceneBean scene) {
		// Rewrites name, dates, both times and the alarm flag of one scene; scene_info is not
		// changed here.
		String sql = "update scene set scene_name='" + escape(scene.getSceneName())
				+ "',dates='" + escape(scene.getDates()) + "'," + "scene_come_time="
				+ scene.getComeTime() + ",scene_out_time=" + scene.getOutTime()+",sceneAlarmEnable="+ (scene.getAlarmEnable()?1:0)
				+ " where scene_id=" + scene.getScene_id();
		execSql(sql);
	}

	@Override
	public List<SceneBean> getListScene() {

		// Columns 0 to 5 are read by position and assume the table order scene_id, scene_name,
		// scene_info, scene_come_time, scene_out_time, dates; only the alarm flag is looked up by
		// name.
		String sql = "select * from scene order by  scene_id";
		List<SceneBean> list = new ArrayList<SceneBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				SceneBean scene = new SceneBean();
				scene.setScene_id(c.getInt(0));
				scene.setSceneName(c.getString(1));
				scene.setSceneInfo(c.getString(2));
				scene.setComeTime(c.getLong(3));
				scene.setOutTime(c.getLong(4));
				scene.setDates(c.getString(5));
				scene.setAlarmEnable(c.getInt(c.getColumnIndexOrThrow("sceneAlarmEnable")));
				// Every scene loaded here starts with its state flag cleared.
				scene.setSate(false);
				list.add(scene);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public SceneBean getListSceneById(int id) {
		String sql = "select * from scene where scene_id=" + id;
		SceneBean scene = null;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);// 执行select语句
			while (c.moveToNext()) {
				scene = new SceneBean();
				scene.setScene_id(c.getInt(0));
				scene.setSceneName(c.getString(1));
				scene.setSceneInfo(c.getString(2));
				scene.setComeTime(c.getLong(3));
				scene.setOutTime(c.getLong(4));
				scene.setDates(c.getString(5));
				scene.setSate(false);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return scene;
	}

	@Override
	public List<SceneBean> getListSceneByAction(String action) {
		String sql = "select * from scene where scene_info='" + escape(action) + "'";
		List<SceneBean> list = new ArrayList<SceneBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);// 执行select语句
			while (c.moveToNext()) {
				SceneBean scene = new SceneBean();
				scene.setScene_id(c.getInt(0));
				scene.setSceneName(c.getString(1));
				scene.setSceneInfo(c.getString(2));
				scene.setComeTime(c.getLong(3));
				scene.setOutTime(c.getLong(4));
				scene.setDates(c.getString(5));
				scene.setSate(false);
				list.add(scene);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public void execSql(String sql) {
		if (sql != null) {
			try {
				db.execSQL(sql, null);

			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<ActionBean> getActionBeans(String sql) {
		List<ActionBean> list = new ArrayList<ActionBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				ActionBean action = new ActionBean();
				action.setAction_id(c.getInt(c
						.getColumnIndexOrThrow("action_id")));
				action.setOrder(c.getString(c
						.getColumnIndexOrThrow("action_order")));
				action.setJd_id(c.getInt(c.getColumnIndexOrThrow("jd_id")));
				action.setOrderName(c.getString(c
						.getColumnIndexOrThrow("order_name")));
				// The index_id column fills JdTypeId; addAction writes JdTypeId back into
				// index_id, so the two stay paired.
				action.setJdTypeId(c.getInt(c
						.getColumnIndexOrThrow("index_id")));
				action.setIskt(c.getInt(c.getColumnIndexOrThrow("is_kt")));
				list.add(action);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;

	}

	@Override
	public void addAction(ActionBean ab) {
		// Text columns are quoted and escaped, numeric ones are placed bare; getJdTypeId goes into
		// index_id and getJdType into is_kt, matching how getActionBeans reads them.
		String sql = "insert into action(action_order,jd_id,order_name,index_id,is_kt)values('"
				+ escape(ab.getOrder())
				+ "', "
				+ ab.getJd_id()
				+ ", '"
				+ escape(ab.getOrderName())
				+ "',"
				+ ab.getJdTypeId() + "," + ab.getJdType() + ")";
		execSql(sql);
	}

	@Override
	public void delActionByOrder(String order, int jdId) {
		// Removes every action row of this appliance whose order text matches exactly, so
		// duplicates go together.
		String sql = "delete from action where action_order='" + escape(order)
				+ "' and jd_id=" + jdId;
		execSql(sql);
	}

	@Override
	public int getVersion(int value) {
		String sql = "select * from safe where _type_id=" + value;
		int banBen = -1;
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				if (value == 2 || value == 3) {
					banBen = c.getInt(2);
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return banBen;
	}

	@Override
	public List<LogInfoBean> getLogs() {
		// All four columns are read by position: log_id, device_id, log text and log time.
		String sql = "select * from log";
		List<LogInfoBean> list = new ArrayList<LogInfoBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				LogInfoBean log = new LogInfoBean();
				log.setLog_id(c.getInt(0));
				log.setDevice_id(c.getInt(1));
				log.setLog(c.getString(2));
				log.setLog_time(c.getLong(3));
				list.add(log);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;

	}

	@Override
	public List<GangedBean> getGanagedByDeviceId(String sql) {
		List<GangedBean> list = new ArrayList<GangedBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				GangedBean ganged = new GangedBean();
				ganged.setGanged_id(c.getInt(c
						.getColumnIndexOrThrow("ganged_id")));
				ganged.setDevice_id(c.getInt(c
						.getColumnIndexOrThrow("device_id")));
				ganged.setAction_id(c.getString(c
						.getColumnIndexOrThrow("ctrl_id")));
				ganged.setGangedInfo(c.getString(c
						.getColumnIndexOrThrow("ganged_info")));
				ganged.setIsOpen(c.getString(c.getColumnIndexOrThrow("isOpen")));
				ganged.setGangedName(c.getString(c.getColumnIndexOrThrow("gangedName")));
				ganged.setComeTime(c.getLong(c.getColumnIndexOrThrow("gangedComeTime")));
				ganged.setOutTime(c.getLong(c.getColumnIndexOrThrow("gangedOutTime")));
				ganged.setRepeatDate(c.getString(c.getColumnIndexOrThrow("repeatDate")));
				list.add(ganged);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<RoomBean> getRms() {
		// Reads room id, name and order by column position 0, 1 and 2.
		String sql = "select * from room";
		ArrayList<RoomBean> list = new ArrayList<RoomBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				RoomBean room = new RoomBean();
				room.setRoom_id(c.getInt(0));
				room.setRoomName(c.getString(1));
				room.setRoomOrder(c.getString(2));
				list.add(room);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public int addRm(RoomBean rm) {
		String sql = "insert into room(room_name,room_order)values('"
				+ escape(rm.getRoomName()) + "','" + escape(rm.getRoomOrder()) + "')";
		try {
			db.execSQL(sql, null);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	public int deleteRm(int id) {
		String sql = "delete from room where room_id=" + id;
		String updateDev = "update  device set room_id=1 where room_id=" + id;
		String updateDevList = "update  jd set room_id=1 where room_id=" + id;
		execSql(sql);
		execSql(updateDev);
		execSql(updateDevList);
		return 1;
	}

	@Override
	public int updateRm(RoomBean rm) {
		String sql = "update  room set room_name='" + escape(rm.getRoomName())
				+ "',room_order='" + escape(rm.getRoomOrder()) + "' where room_id="
				+ rm.getRoom_id();
		try {
			db.execSQL(sql, null);
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	@Override
	public List<String> getJdActions(String sql) {
		if (sql == null) {
			sql = "select * from jd_action";
		}
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				list.add(c.getString(1));
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<ActionBean> getListAbs() {
		String sql = "select * from action";
		List<ActionBean> list = new ArrayList<ActionBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				ActionBean action = new ActionBean();
				action.setAction_id(c.getInt(c
						.getColumnIndexOrThrow("action_id")));
				action.setOrder(c.getString(c
						.getColumnIndexOrThrow("action_order")));
				action.setJd_id(c.getInt(c.getColumnIndexOrThrow("jd_id")));
				action.setOrderName(c.getString(c
						.getColumnIndexOrThrow("order_name")));
				action.setJdTypeId(c.getInt(c
						.getColumnIndexOrThrow("index_id")));
				action.setIskt(c.getInt(c.getColumnIndexOrThrow("is_kt")));
				list.add(action);

			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<KTBean> getKts(String sql) {
		List<KTBean> kts = new ArrayList<KTBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				KTBean kt = new KTBean();
				kt.setId(c.getInt(c.getColumnIndexOrThrow("jd_id")));
				kt.setName(c.getString(c.getColumnIndexOrThrow("jd_name")));
				kt.setDevId(c.getInt(c.getColumnIndexOrThrow("jd_device")));
				kt.setTime(c.getLong(c.getColumnIndexOrThrow("jd_add_time")));
				kt.setRoomId(c.getInt(c.getColumnIndexOrThrow("room_id")));
				kt.setWendu(15);
				kt.setBaifeng(false);
				kt.setZuoyou(false);
				kt.setMode(-1);
				kts.add(kt);
			}
			// Returning inside the try still runs the finally block, so the cursor is closed on
			// this path too.
			return kts;
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return kts;
	}

	@Override
	public List<JDBean> getJds(String sql) {
		List<JDBean> list = new ArrayList<JDBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				JDBean jd = new JDBean();
				jd.setJd_id(c.getInt(c.getColumnIndexOrThrow("jd_id")));
				jd.setJdName(c.getString(c.getColumnIndexOrThrow("jd_name")));
				jd.setJdDevice_id(c.getInt(c.getColumnIndexOrThrow("jd_device")));
				jd.setJdTime(c.getString(c.getColumnIndexOrThrow("jd_add_time")));
				// type_id fills both devType and typeId, so the two always start equal.
				jd.setDevType(c.getInt(c.getColumnIndexOrThrow("type_id")));
				jd.setTypeId(c.getInt(c.getColumnIndexOrThrow("type_id")));
				jd.setJdRoom(c.getInt(c.getColumnIndexOrThrow("room_id")));
				jd.setState(false);
				list.add(jd);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public String[] getSafe() {

		String[] strs = new String[3];
		Cursor c = null;
		try {
			c = db.rawQuery("select * from safe where _type_id=1", null);
			while (c.moveToNext()) {
				strs[0] = c.getString(1);
				// Column 2 is read as an int and turned into text, e.g. 7 becomes "7".
				strs[1] = c.getInt(2) + "";
				strs[2] = c.getString(3);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return strs;
	}

	@Override
	public List<SceneListDevice> getSceneDevice(String sql) {
		List<SceneListDevice> list = new ArrayList<SceneListDevice>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				SceneListDevice sceneDevice = new SceneListDevice();
				sceneDevice.setSceneListDevice_id(c.getInt(0));
				sceneDevice.setDevice_id(c.getInt(1));
				sceneDevice.setAction(c.getString(2));
				sceneDevice.setScene_id(c.getInt(3));
				sceneDevice.setScene_time(c.getString(4));
				sceneDevice.setIsJD(c.getInt(5));
				sceneDevice.setActionName(c.getString(6));
				sceneDevice.setDeviceName(c.getString(7));
				sceneDevice.setCom(c.getString(8));
				sceneDevice.setIs_scene(c.getInt(9));
				sceneDevice.setAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				sceneDevice.setType(c.getInt(c.getColumnIndexOrThrow("dev_type")));
				list.add(sceneDevice);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public SceneListDevice getSceneListDevice(int id) {
		String sql = "select * from scene_list where device_id=" + id;
		Cursor c = null;
		SceneListDevice sceneDevice = new SceneListDevice();
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				sceneDevice.setSceneListDevice_id(c.getInt(0));
				sceneDevice.setDevice_id(c.getInt(1));
				sceneDevice.setAction(c.getString(2));
				sceneDevice.setScene_id(c.getInt(3));
				sceneDevice.setScene_time(c.getString(4));
				sceneDevice.setIsJD(c.getInt(5));
				sceneDevice.setActionName(c.getString(6));
				sceneDevice.setDeviceName(c.getString(7));
				sceneDevice.setCom(c.getString(8));
				sceneDevice.setAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				sceneDevice.setType(c.getInt(c.getColumnIndexOrThrow("dev_type")));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sceneDevice;
	}

	@Override
	public void addThinGateway(String name, Integer type, String mac, String ip,
			Integer status) {
		// Type and status are written quoted like text; a null Integer becomes the word null
		// inside the quotes.
		String sql = "insert into thin_gateway(thin_name, thin_type, mac_addr, ip_addr, status)values('"
				+ escape(name)
				+ "', '"
				+ type
				+ "', '"
				+ escape(mac)
				+ "', '"
				+ escape(ip)
				+ "', '" + status + "')";
		execSql(sql);

	}

	@Override
	public boolean getThinGateway(String mac) {
		String sql = "select mac_addr from thin_gateway where mac_addr='" + escape(mac)
				+ "'";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			return c.moveToFirst();
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	@Override
	public void updateThinGateway(String ip, String mac) {
		// Only the IP of the rows with this MAC changes; an unknown MAC changes nothing.
		String sql = "update thin_gateway set ip_addr='" + escape(ip)
				+ "' where mac_addr='" + escape(mac) + "'";
		execSql(sql);
	}

	@Override
	public int getThinGatewayWithMac(String mac) {
		String sql = "select * from thin_gateway where mac_addr='" + escape(mac) + "'";
		Cursor c = null;
		int id = -1;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				id = c.getInt(c.getColumnIndex("thin_id"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return id;
	}

	@Override
	public int getThingatewayfromdeviceWiththin_id(int thin_id) {
		String sql = "select * from device where ctrl_id = '7f' and thin_id = "
				+ thin_id;
		Cursor c = null;
		int id = -1;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				id = c.getInt(c.getColumnIndex("device_id"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return id;
	}

	@Override
	public List<ThinGatewayBean> getListThinGateway() {
		String sql = "select * from thin_gateway order by thin_id";
		List<ThinGatewayBean> list = new ArrayList<ThinGatewayBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				ThinGatewayBean thin_gateway = new ThinGatewayBean();
				thin_gateway.setThin_id(c.getInt(c
						.getColumnIndexOrThrow("thin_id")));
				thin_gateway.setThin_name(c.getString(c
						.getColumnIndexOrThrow("thin_name")));
				thin_gateway.setThin_type(c.getInt(c
						.getColumnIndexOrThrow("thin_type")));
				thin_gateway.setMac_addr(c.getString(c
						.getColumnIndexOrThrow("mac_addr")));
				thin_gateway.setIp_addr(c.getString(c
						.getColumnIndexOrThrow("ip_addr")));
				thin_gateway.setStatus(c.getInt(c
						.getColumnIndexOrThrow("status")));
				list.add(thin_gateway);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<DeviceBean> getListDevbyThin_Id(int thin_id) {
		String sql = "select * from device where thin_id = " + thin_id;
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			// Prints the row count before reading.
			System.out.println("count" + c.getCount());
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				// As in getListDev, ctrl_id is parsed as hex; this variant reads neither
				// gangedEnable nor is_repair.
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<DeviceBean> getListDevbyThin_Mac(String thin_mac) {
		// Filters device rows on their own mac_addr column, not through thin_gateway; thin_id is
		// not read into these beans.
		String sql = "select * from device where mac_addr='" + escape(thin_mac) + "'";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	// 添加一个设备
	@Override
	public void addDev(String name, int id) {
		// The new row goes into room 1 with ctrl_id '7f', address and IEEE address '0000', device
		// number '01' and info '0'; id becomes its thin_id, which
		// getThingatewayfromdeviceWiththin_id and ExchangeThinNextDev later use to find it.
		String sql = "insert into device(device_name,room_id,ctrl_id,device_adress,device_ie_adress,device_num,"
				+ "thin_id,info)values('"
				+ escape(name)
				+ "',1,'7f','0000','0000','01','" + id + "','0')";
		execSql(sql);

	}

	// 通过设备id修改设备的thin_id
	@Override
	public void updataDevby_thin_id(int device_id, int thin_id) {
		// Moves a device to another thin gateway by rewriting its thin_id.
		String sql = "update device set thin_id = " + thin_id
				+ " where device_id = " + device_id;
		execSql(sql);
	}

	@Override
	public void setThinGatewayStatus(Integer id, Integer status) {
		// thin_id and status are compared and written as quoted values; SQLite's type affinity
		// lets '3' still match an integer thin_id of 3.
		String sql = "update thin_gateway set status='" + status
				+ "' where thin_id='" + id + "'";
		execSql(sql);
	}

	@Override
	public void setThinGatewayStatus(Integer status) {
		// With no where clause this sets the same status on every thin gateway row.
		String sql = "update thin_gateway set status='" + status + "'";
		execSql(sql);

	}

	@Override
	public Integer getThinGatewayStatusWithId(Integer id) {
		String sql = "select * from thin_gateway where thin_id='" + id + "'";
		Cursor c = null;

		Integer status = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				status = c.getInt(c.getColumnIndex("status"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return status;

	}

	// 通过id删除设备
	@Override
	public void deleteDev(int id) {
		// Removes one row by id; other rows that share its address stay.
		String sql = "delete  from device where device_id=" + id;
		execSql(sql);

	}

	// 通过地址删除设备
	@Override
	public void deleteDev(String adr) {
		// Removes every device row with this short address, across all thin gateways.
		String sql = "delete  from device where device_adress='" + escape(adr) + "'";
		execSql(sql);
	}

	// 通过ieee地址删除设备
	@Override
	public void deleteDevByIee(String ieee) {
		// Removes every device row with this IEEE address.
		String sql = "delete  from device where device_ie_adress='" + escape(ieee)
				+ "'";
		execSql(sql);
	}

	// 通过id修改设备表
	@Override
	public void updateDevByID(DeviceBean dev) {
		// Rewrites address, room, name, info, come_time and dev_private; out_time, enable flags
		// and version fields are left as they are.
		String sql = "update device set device_adress='"
				+ escape(dev.getDeviceAdress()) + "',room_id=" + dev.getRoom_id()
				+ " ,device_name='" + escape(dev.getDeviceName()) + "',info='"
				+ escape(dev.getInfo()) + "',come_time=" + dev.getComeTime()
				+ ",dev_private=" + dev.getDevPrivate() + " where device_id=" + dev.getDevice_id();
		execSql(sql);
	}

	// 通过设备地址和thin_id修改设备所在房间
	@Override
	public void updateDevByAdr(DeviceBean dev) {
		// Only the room changes, for all rows that share both the address and thin_id of the bean,
		// so every endpoint of one physical device moves together.
		String sql = "update device set room_id=" + dev.getRoom_id()
				+ " where device_adress='" + escape(dev.getDeviceAdress())
				+ "' and thin_id = " + dev.getThinId();
		execSql(sql);
	}

	@Override
	public int getThin_idfromdevBydev_id(int id) {
		String sql = "select thin_id from device where device_id = " + id;
		Cursor c = null;
		int thn_id = -1;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				thn_id = c.getInt(c.getColumnIndexOrThrow("thin_id"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return thn_id;
	}

	@Override
	public ThinGatewayBean getgetThinGatewayByid(Integer id) {
		String sql = "select * from thin_gateway where thin_id = " + id;
		ThinGatewayBean thin_gatewaybean = new ThinGatewayBean();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				ThinGatewayBean thin_gateway = new ThinGatewayBean();
				thin_gateway.setThin_id(c.getInt(c
						.getColumnIndexOrThrow("thin_id")));
				thin_gateway.setThin_name(c.getString(c
						.getColumnIndexOrThrow("thin_name")));
				thin_gateway.setThin_type(c.getInt(c
						.getColumnIndexOrThrow("thin_type")));
				thin_gateway.setMac_addr(c.getString(c
						.getColumnIndexOrThrow("mac_addr")));
				thin_gateway.setIp_addr(c.getString(c
						.getColumnIndexOrThrow("ip_addr")));
				thin_gateway.setStatus(c.getInt(c
						.getColumnIndexOrThrow("status")));
				thin_gatewaybean = thin_gateway;
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return thin_gatewaybean;

	}

	// ７F节点设备名字其实用着就是网关，这里进行交换所有其名字
	@Override
	public void ExchangeThinGateway(ThinGatewayBean olddevice,
			ThinGatewayBean newdevice) {
		// The row keeps the old gateway's thin_id and name but takes the new gateway's type, MAC,
		// IP and status, so devices already linked to the old thin_id stay linked.
		String sql1 = "update thin_gateway "
				+ " set thin_name ='"
				+ escape(olddevice.getThin_name())
				+ "', thin_type ="
				+ newdevice.getThin_type()
				+ " , "
				+ "mac_addr ='"
				+ escape(newdevice.getMac_addr())
				+ "' ,"
				+ " ip_addr ='"
				+ escape(newdevice.getIp_addr())
				+ "', status ="
				+ newdevice.getStatus() + " where thin_id = "
				+ olddevice.getThin_id();
		execSql(sql1);
	}

	@Override
	public void ExchangeThinNextDev(int thin_id, String new_name) {
		// Renames every '7f' device row under this thin gateway, the rows the two-argument addDev
		// creates.
		String sql1 = "update device "
				+ " set device_name ='"
				+ escape(new_name) + "' where thin_id = "
				+ thin_id + " and ctrl_id = '7f'";
		execSql(sql1);
	}

	@Override
	public void deleteThinDev(int id) {
		// Deletes the gateway row only; devices that still carry this thin_id are not touched.
		String sql = "delete  from thin_gateway where thin_id=" + id;
		execSql(sql);
	}

	// 清除所有网关设备
	@Override
	public void deleteAllofThinDev() {
		String sql = "delete from thin_gateway";
		execSql(sql);
	}

	@Override
	public List<DeviceBean> getListDev_com_adress() {
		// One row per ctrl_id and address pair; the other columns come from one row of each group,
		// so only device_id and name of that row are kept.
		String sql = "select * from device group by ctrl_id,device_adress";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setGangedEnableState(c.getInt(c.getColumnIndexOrThrow("gangedEnable")));//联动
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public List<DeviceBean> getListDevById_adress(String id, String adress) {
		// The id parameter is matched against ctrl_id, not device_id; rows must match both the
		// address and the control id.
		String sql = "select * from device where device_adress='" + escape(adress)
				+ "'and ctrl_id ='" + escape(id) + "'";
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));//隐私
				dev.setGangedEnableState(c.getInt(c.getColumnIndexOrThrow("gangedEnable")));//联动
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public int getjd_devicefromjd_by_jd_id(int jd_id) {
		String sql = "select jd_device from jd where jd_id = " + jd_id;
		Cursor c = null;
		int device_id = 0;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				device_id = c.getInt(c.getColumnIndexOrThrow("jd_device"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return device_id;
	}

	@Override
	public String getbound(String sql) {
		Cursor c = null;
		String str = null;
		try {

			c = db.rawQuery(sql, null);
			c.moveToFirst();
			str = c.getString(0);
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return str;

	}

	@Override
	public String getConfiger(String name) {
		String sql = "select data from configer where name = '" + escape(name) + "'";
		Cursor c = null;
		String data = null;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				data = c.getString(0);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	@Override
	public void setConfiger(String name, JSONObject jsonObject) {
		// Only updates an existing row; if CreatConfiger has not made the row first, nothing is
		// written and no error is reported.
		String sql = "Update configer set data = '" + escape(jsonObject.toString())
				+ "' where name = '" + escape(name) + "'";
		execSql(sql);
	}

	@Override
	public void delConfiger(String name) {
		// Blanks the data instead of deleting the row, so a later setConfiger for the same name
		// still finds it.
		String sql = "Update configer set data = '" + "" + "' where name = '"
				+ escape(name) + "'";
		execSql(sql);
	}

	@Override
	public void CreatConfiger(String name) {
		String sql = "select data from configer where name = '" + escape(name) + "'";
		Cursor c = null;
		String data = null;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToNext()) {
				data = c.getString(0);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (data == null) {
			String sql2 = "insert into configer(name,data)values('" + escape(name)
					+ "',' ')";
			execSql(sql2);
		}
	}

	@Override
	public List<DeviceBean> getListDev_Sql(String sql) {
		List<DeviceBean> list = new ArrayList<DeviceBean>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				DeviceBean dev = new DeviceBean();
				dev.setDevice_id(c.getInt(c.getColumnIndexOrThrow("device_id")));
				dev.setDeviceName(c.getString(c
						.getColumnIndexOrThrow("device_name")));
				dev.setRoom_id(c.getInt(c.getColumnIndexOrThrow("room_id")));
				dev.setDevice_com(c.getString(c.getColumnIndexOrThrow("ctrl_id")));
				dev.setDeviceAdress(c.getString(c.getColumnIndexOrThrow("device_adress")));
				dev.setDeviceIEAdress(c.getString(c.getColumnIndexOrThrow("device_ie_adress")));
				dev.setDeviceNum(c.getString(c.getColumnIndexOrThrow("device_num")));
				dev.setDeviceAddTime(c.getString(c.getColumnIndexOrThrow("device_add_time")));
				dev.setHardwareVersions(c.getString(c.getColumnIndexOrThrow("hardwareVersions")));
				dev.setSoftwareVersions(c.getString(c.getColumnIndexOrThrow("softwareVersions")));
				dev.setTreatyVersions(c.getString(c.getColumnIndexOrThrow("treatyVersions")));
				dev.setProduteDate(c.getString(c.getColumnIndexOrThrow("produteDate")));
				dev.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				dev.setInfo(c.getString(c.getColumnIndexOrThrow("info")));
				dev.setComeTime(c.getLong(c.getColumnIndexOrThrow("come_time")));
				dev.setOutTime(c.getLong(c.getColumnIndexOrThrow("out_time")));
				dev.setEnable(c.getInt(c.getColumnIndexOrThrow("is_enable")));
				dev.setDevPrivate(c.getInt(c.getColumnIndexOrThrow("dev_private")));
				dev.setGangedEnableState(c.getInt(c.getColumnIndexOrThrow("gangedEnable")));//联动
				dev.setDevType(Integer.valueOf(dev.getDevice_com(), 16));
				dev.setState(0);
				dev.setCtrlType("zb");
				dev.setThinId(c.getInt(c.getColumnIndexOrThrow("thin_id")));
				if (dev.getDevice_com().equals("10")) {
					dev.setValue("无燃气");
				} else {
					dev.setValue("0");
				}
				list.add(dev);
			}

		} catch (Exception e) {
			System.err.println(e.getMessage() + "");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

}
