/*
 * Implements GatewayDbService by passing nearly every call to the shared GatewayDbDao singleton
 * and returning its result unchanged. Most calls that change devices, scenes, rooms, actions or
 * thin gateways then call setVer, which stores a fresh timestamp in the safe table and in App.
 * Scene changes also reload the full scene list into App. Only execSql(String, Object[]) skips the
 * DAO and uses the LocalDatabaseHold directly.
 */
package com.galdaro.gateway.zigbee.service.impl;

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
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.dao.GatewayDbDao;
import com.galdaro.gateway.zigbee.dao.impl.GatewayDbDaoImpl;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.smarthome.anypad.App;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class GatewayDbServiceImpl implements GatewayDbService {

	/**
	 * Used only by execSql(String, Object[]); every other query goes through gd.
	 */
	private LocalDatabaseHold db = null;
	private GatewayDbDao gd = null;
	/**
	 * Receives the version timestamp from setVer and, after scene add, delete or update, the
	 * reloaded scene list.
	 */
	private App app;

	/**
	 * @param localDatebase
	 * @param app
	 */
	public GatewayDbServiceImpl(LocalDatabaseHold localDatebase, App app) {
		this.gd = GatewayDbDaoImpl.getSingle();
		this.db = localDatebase;
		this.app = app;
	}

	@Override
	public List<JDActionBean> getJbs() {
		return gd.getJbs();
	}

	@Override
	public int getVersion(int index) {
		return gd.getVersion(index);
	}

	@Override
	public int getDevs() {
		return gd.getDevs();
	}

	@Override
	public List<GangedBean> getGanagedByDeviceId(String sql) {
		return gd.getGanagedByDeviceId(sql);

	}

	@Override
	public void addDev(List<DeviceBean> dev) {
		gd.addDev(dev);
		// Any change to the device table bumps the version, so App and the safe row record when
		// data last changed.
		setVer();
	}

	@Override
	public void addDev(String id, int type) {
		gd.addDev(id, type);
		setVer();
	}

	@Override
	public void updateDev(int id, int thin_id) {
		gd.updataDevby_thin_id(id, thin_id);
		setVer();
	}

	@Override
	public void deleteDev(DeviceBean dev, int type) {
		// Type 0 deletes by device id, 1 by getDeviceAdress and 2 by getDeviceIEAdress. Any other
		// type deletes nothing, but the version is still bumped below.
		if (type == 0)
			gd.deleteDev(dev.getDevice_id());
		else if (type == 1)
			gd.deleteDev(dev.getDeviceAdress());
		else if (type == 2) {
			gd.deleteDevByIee(dev.getDeviceIEAdress());
		}
		setVer();
	}

	@Override
	public void updateDev(DeviceBean dev, boolean type) {
		// true matches the stored row by address, false matches it by device id.
		if (type)
			gd.updateDevByAdr(dev);
		else
			gd.updateDevByID(dev);
		setVer();
	}

	@Override
	public List<DeviceBean> getListDev(DeviceBean dev, int type) {
		// Type 0 ignores dev, so dev may be null there. Type 1 filters by dev's com value. Any
		// other type returns null without touching the DAO.
		return (type == 0) ? gd.getListDev() : ((type == 1) ? gd.getListDevByCom(dev.getDevice_com()) : null);
	}

	@Override
	public List<DeviceBean> getListDevByRoomId(int roomID) {
		return gd.getListDevByRoomId(roomID);
	}

	@Override
	public DeviceBean getDev(DeviceBean dev) {
		return gd.getListDevById(dev.getDevice_id());
	}

	@Override
	public DeviceBean getDeviceByID(int id) {
		return gd.getListDevById(id);
	}

	@Override
	public int getThinidbydeviceid(int id) {
		return gd.getThin_idfromdevBydev_id(id);
	}

	@Override
	public String getDeviceAddrByID(int id) {
		return gd.getListDevAddrById(id);
	}

	@Override
	public String getCtrl_idAddrByaddr(String addr) {
		return gd.getCtrl_idAddrByaddr(addr);
	}

	@Override
	public void execSql(String sql) {
		gd.execSql(sql);
	}

	@Override
	public void addScene(SceneBean scene_id) {
		gd.addScene(scene_id);
		setVer();
		// The scene list is re-read after the write so App's cached copy includes the new scene.
		app.setListScenes(getListScene());
	}

	@Override
	public void deleteScene(SceneBean scene_id) {
		gd.deleteScene(scene_id);
		// Unlike add and update, the scene list is refreshed here before the version is bumped.
		app.setListScenes(getListScene());
		setVer();
	}

	@Override
	public void updateScene(SceneBean scene_id) {
		gd.updateScene(scene_id);
		setVer();
		app.setListScenes(getListScene());
	}

	@Override
	public List<SceneBean> getListScene() {
		return gd.getListScene();
	}

	@Override
	public SceneBean getListSceneById(int id) {
		return gd.getListSceneById(id);
	}

	@Override
	public List<SceneBean> getListSceneByAction(String id) {
		return gd.getListSceneByAction(id);
	}

	@Override
	public List<RoomBean> getRms() {
		return gd.getRms();
	}

	@Override
	public int addRm(RoomBean rm) {
		// For room changes the version is bumped before the DAO call runs, so the timestamp
		// changes even if the room write then returns 0.
		setVer();
		return gd.addRm(rm);
	}

	@Override
	public int deleteRm(int id) {
		setVer();
		return gd.deleteRm(id);
	}

	@Override
	public int updateRm(RoomBean rm) {
		setVer();
		return gd.updateRm(rm);
	}

	@Override
	public List<String> getJdActions(String sql) {
		return gd.getJdActions(sql);
	}

	@Override
	public List<ActionBean> getListAbs() {
		return gd.getListAbs();
	}

	@Override
	public void addAction(ActionBean ab) {
		setVer();
		gd.addAction(ab);
	}

	@Override
	public void delActionByOrder(String scene_id, int rm_id) {
		setVer();
		gd.delActionByOrder(scene_id, rm_id);
	}

	@Override
	public void execSql(String sql, Object[] obj) {

		// The bound parameters in obj are passed to the local database as they are. An
		// SQLException is printed and not rethrown, so callers cannot tell that the statement
		// failed.
		try {
			db.execSQL(sql, obj);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<KTBean> getKts(String sql) {
		return gd.getKts(sql);
	}

	@Override
	public List<JDBean> getJds(String sql) {
		return gd.getJds(sql);
	}

	@Override
	public List<ActionBean> getListAbs(String sql) {
		return gd.getActionBeans(sql);
	}

	@Override
	public String[] getSafe() {
		return gd.getSafe();
	}

	@Override
	public List<SceneListDevice> getSceneDevice(String string) {
		return gd.getSceneDevice(string);
	}

	@Override
	public List<LogInfoBean> getLogs() {
		return gd.getLogs();
	}

	@Override
	public List<ClientBean> getListClient() {
		return gd.getListClient();
	}

	/**
	 * Client registration calls do not touch the version timestamp.
	 */
	@Override
	public boolean isRegister(String imei) {
		return gd.isRegister(imei);
	}

	@Override
	public void register(String imei, long time) {
		gd.register(imei, time);
	}

	@Override
	public void updateRegister(String imei, long time) {
		gd.updateRegister(imei, time);
	}

	/*
	 * 修改版本号，更新时间
	 */
	private void setVer() {

		// The same timestamp goes to both places. For example, if getTimeNow returned 5000, the
		// statement is "update safe set delay=5000 where _type_id=2" and App receives 5000. The
		// statement runs through execSql(String), that is, through the DAO.
		long SychrolTime = StringUtil.getTimeNow();
		execSql("update safe set delay=" + SychrolTime + " " + "where _type_id=" + 2);
		app.setVer(SychrolTime);
	}

	@Override
	public void addThinGateway(String name, Integer type, String mac, String ip, Integer status) {
		gd.addThinGateway(name, type, mac, ip, status);
		setVer();
	}

	@Override
	public boolean getThinGateway(String mac) {
		return gd.getThinGateway(mac);
	}

	@Override
	public void updateThinGateway(String ip, String mac) {
		gd.updateThinGateway(ip, mac);
	}

	@Override
	public int getThinGatewayWithMac(String mac) {
		return gd.getThinGatewayWithMac(mac);
	}

	@Override
	public int getThingatewayfromdeviceWiththin_id(int id) {
		return gd.getThingatewayfromdeviceWiththin_id(id);
	}

	@Override
	public List<ThinGatewayBean> getListThinGateway(String mac, int type) {
		// mac is ignored. Only type 0 returns data, namely every thin gateway. Any other type
		// returns null.
		return (type == 0) ? gd.getListThinGateway() : null;
	}

	@Override
	public List<DeviceBean> getListDevbyThin_Id(ThinGatewayBean tb, int type) {
		// A null bean or a non-zero type gives null instead of a query.
		return (tb != null && type == 0) ? gd.getListDevbyThin_Id(tb.getThin_id()) : null;
	}

	/**
	 * id is unboxed for the comparison with -1, so a null id throws NullPointerException.
	 */
	@Override
	public void setThinGatewayStatus(Integer id, Integer state) {
		// id 为 -1 时更新全部网关状态
		if (id != -1) {
			gd.setThinGatewayStatus(id, state);
		} else {
			gd.setThinGatewayStatus(state);
		}
	}

	@Override
	public Integer getThinGatewayStatusWithId(Integer id) {
		return gd.getThinGatewayStatusWithId(id);
	}

	@Override
	public ThinGatewayBean getThinGatewayByid(Integer id) {
		return gd.getgetThinGatewayByid(id);
	}

	@Override
	public void ExchangeThinGateway(ThinGatewayBean oldbinding, ThinGatewayBean newdbinding) {
		// The steps run in a fixed order. First the old and new gateway records are swapped. Next,
		// devices are moved using the old bean's id and name. Last, devices still filed under the
		// new bean's id are deleted. The version is bumped only after all three steps.
		gd.ExchangeThinGateway(oldbinding, newdbinding);
		gd.ExchangeThinNextDev(oldbinding.getThin_id(), oldbinding.getThin_name());
		gd.deleteThinDev(newdbinding.getThin_id());
		setVer();
	}

	@Override
	public void deleteThinDev(ThinGatewayBean dev, int type) {
		// Type 0 keeps the gateway's devices, but the version timestamp is still refreshed.
		if (type != 0)
			gd.deleteThinDev(dev.getThin_id());
		setVer();
	}

	@Override
	public SceneListDevice getSceneListDevice(int sl_d_id) {
		return gd.getSceneListDevice(sl_d_id);
	}

	@Override
	public DeviceBean getListDevById(int id) {
		return gd.getListDevById(id);
	}

	@Override
	public List<DeviceBean> getListDev_com_adress() {
		return gd.getListDev_com_adress();
	}

	@Override
	public List<DeviceBean> getListDevById_adress(String id, String adress) {
		return gd.getListDevById_adress(id, adress);
	}

	@Override
	public String getbound(String k444_room_bound_id) {
		return gd.getbound(k444_room_bound_id);
	}

	@Override
	public int getjd_device_id(int id) {
		return gd.getjd_devicefromjd_by_jd_id(id);
	}

	@Override
	public String getConfiger(String sub_name) {
		return gd.getConfiger(sub_name);
	}

	@Override
	public void setConfiger(String sub_name, JSONObject config) {
		// Configuration entries are stored without bumping the version, as are getConfiger,
		// delConfiger and CreatConfiger.
		gd.setConfiger(sub_name, config);
	}

	@Override
	public void delConfiger(String sub_name) {
		gd.delConfiger(sub_name);
	}

	@Override
	public List<DeviceBean> getListDev_Sql(String sql) {
		return gd.getListDev_Sql(sql);
	}

	@Override
	public void CreatConfiger(String sub_name) {
		gd.CreatConfiger(sub_name);
	}

}
