package com.galdaro.gateway.zigbee.service;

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

import java.util.List;

import org.json.JSONObject;

/**
 * Storage contract for devices, scenes, rooms, thin gateways and configuration. In the
 * implementation, writes to devices, scenes, rooms, actions and thin gateway bindings also stamp a
 * new sync time.
 */
public interface  GatewayDbService {
	List<JDActionBean> getJbs();

	/**
	 * index is passed unchanged to the DAO to pick which stored version is read.
	 */
	int getVersion(int value);

	int getDevs();

	/**
	 * Despite the name, this takes a complete SQL string built by the caller, not a device id.
	 */
	List<GangedBean> getGanagedByDeviceId(String sql);

	/**
	 * 线程||DevicesService.addDev
	 * 
	 * @param dev
	 */
	void addDev(List<DeviceBean> dev);

	/**
	 *@注释：按设备id 添加设备
	 * @param name
	 * @param id
	 */
	void addDev(String name, int id);

	void updateDev(int id, int thin_id);

	/**
	 * 线程||DevicesService.deleteDev
	 * 
	 * @param dev
	 */
	void deleteDev(DeviceBean dev, int type);

	/**
	 * @param dev
	 */
	void updateDev(DeviceBean dev, boolean addr);

	/**
	 *@注释：查询设备列表 type =0 查询全部  type = 1 query (com)
	 * @param dev
	 * @param type
	 * @return
	 */
	List<DeviceBean> getListDev(DeviceBean dev, int type);

	/**
	 *@注释：根据房间id查询设备列表
	 * @param roomID
	 * @return
	 */
	List<DeviceBean> getListDevByRoomId(int roomID);

	/**
	 *@注释：根据设备id查询设备
	 * @param dev
	 * @return
	 */
	DeviceBean getDev(DeviceBean dev);

	/**
	 * @param id
	 * @return
	 */
	DeviceBean getDeviceByID(int id);

	/**
	 *@注释：根据设备id获取thin_id
	 * @param id
	 * @return
	 */
	int getThinidbydeviceid(int id);

	/**
	 * @param id
	 * @return
	 */
	String getDeviceAddrByID(int id);

	/*
	 * 根据地址获取ctrl_id地址
	 */

	String getCtrl_idAddrByaddr(String addr);

	/*
	 * 执行SQL(任何语句)
	 */
	void execSql(String sql);

	/*
	 * 添加场景&房间联动 type：0、自定义 1、房间
	 */
	void addScene(SceneBean scene_id);

	/**
	 * In the implementation, the cached scene list in App is reloaded after the delete.
	 */
	void deleteScene(SceneBean scene_id);

	/**
	 * The cached scene list in App is reloaded after the update as well.
	 */
	void updateScene(SceneBean scene_id);

	/**
	 *@注释：查询所有场景
	 * @return
	 */
	List<SceneBean> getListScene();

	/**
	 *@注释：存储根据id查询场景
	 * @param id
	 * @return
	 */
	SceneBean getListSceneById(int id);

	/**
	 *@注释：存储根据联动查询场景列表
	 * @param id
	 * @return
	 */
	List<SceneBean> getListSceneByAction(String id);

	/**
	 *@注释：数据库查询所有房间
	 * @return
	 */
	List<RoomBean> getRms();

	/*
	 * 添加房间|| 0 失败 1成功
	 */
	int addRm(RoomBean rm);

	/**
	 * The sync time is stamped before the delete runs, so it changes even when the result is 0.
	 */
	int deleteRm(int id);

	/*
	 * 修改房间||type==0 修改名称 type==1 修改描述||0失败 1成功
	 */
	int updateRm(RoomBean rm);

	List<String> getJdActions(String sql);

	List<ActionBean> getListAbs();

	void addAction(ActionBean ab);

	void delActionByOrder(String scene_id, int rm_id);

	/**
	 * Runs on the local database with bound parameters, not through the DAO. An SQLException is
	 * printed and not rethrown, so callers get no failure signal.
	 */
	void execSql(String sql, Object[] obj);

	List<KTBean> getKts(String sql);

	List<JDBean> getJds(String sql);

	List<ActionBean> getListAbs(String sql);

	String[] getSafe();

	List<SceneListDevice> getSceneDevice(String sql);

	List<LogInfoBean> getLogs();

	List<ClientBean> getListClient();

	boolean isRegister(String imei);

	/**
	 * register inserts a record for imei. updateRegister changes the time of an existing one.
	 */
	void register(String imei, long time);

	void updateRegister(String imei, long time);

	/**
	 *@注释：添加网关
	 */
	public void addThinGateway(String name, Integer type, String mac, String ip, Integer status);

	/**
	 *@注释：根据thinmac 判断4合1是否连接
	 * @param mac
	 * @return
	 */
	public boolean getThinGateway(String mac);

	/**
	 * @param ip
	 * @param mac
	 */
	public void updateThinGateway(String ip, String mac);

	/**
	 * @return
	 */
	public int getThinGatewayWithMac(String mac);

	/**
	 * @param id
	 * @return
	 */
	public int getThingatewayfromdeviceWiththin_id(int id);

	/**
	 * @param thingateway_mac
	 * @param type
	 * 
	 * 0 查所有，其余返回null
	 * @return
	 */
	public List<ThinGatewayBean> getListThinGateway(String thingateway_mac, int type);

	/**
	 * @param thingateway
	 * @param type
	 * @return
	 */
	public List<DeviceBean> getListDevbyThin_Id(ThinGatewayBean thingateway, int type);

	/**
	 * An id of -1 sets the status of every thin gateway at once.
	 */
	public void setThinGatewayStatus(Integer id, Integer state);

	public Integer getThinGatewayStatusWithId(Integer id);

	public ThinGatewayBean getThinGatewayByid(Integer thin_id);

	/**
	 * Both bindings must be non-null. The devices of the new binding are deleted as part of the
	 * exchange.
	 */
	public void ExchangeThinGateway(ThinGatewayBean oldbinding, ThinGatewayBean newdbinding);

	/**
	 * @param dev
	 * @param type
	 */
	void deleteThinDev(ThinGatewayBean dev, int type);

	/**
	 *@注释：根据sl_d_id 查询联动关联设备表
	 * @param sl_d_id
	 * @return
	 */
	public SceneListDevice getSceneListDevice(int sl_d_id);

	/**
	 *@注释：根据id查询设备
	 * @param id
	 * @return
	 */
	public DeviceBean getListDevById(int id);

	/**
	 * @return
	 */
	public List<DeviceBean> getListDev_com_adress();

	/**
	 * Both arguments are strings: the device id first, then the address.
	 */
	List<DeviceBean> getListDevById_adress(String string, String string2);

	String getbound(String k444_room_bound_id);

	int getjd_device_id(int jd_id);

	String getConfiger(String sub_name);

	/**
	 *@注释：提交配置
	 * @param sub_name
	 * @param object
	 */
	void setConfiger(String sub_name, JSONObject object);

	void delConfiger(String sub_name);

	/**
	 * Configuration entries are keyed by sub_name. None of these calls stamp the sync time.
	 */
	void CreatConfiger(String sub_name);

	/*
	 * sql条件
	 */
	List<DeviceBean> getListDev_Sql(String sql);
};
