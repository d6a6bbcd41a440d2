/*
 * Declares the gateway's database operations, grouped by the banner comments into registration and
 * thin gateways, key-based configuration, devices, rooms, scenes, actions, JD records, logs and a
 * version lookup. Going by their parameters, thin gateways are identified by an int id or a mac
 * string and carry an Integer status. Devices can be reached by id, short address, IEEE address,
 * room, thin-gateway id or mac, command, or a caller-built query string. The shown ZigBee control
 * class reaches these methods through the application object and uses the short-address lookup on
 * queued outgoing frames.
 */
package com.galdaro.gateway.zigbee.dao;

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
 * ZigBee相关操作数据库的函数
 */
public interface GatewayDbDao {

	/**
	 * 注册函数
	 */
	public boolean isRegister(String str);

	public void register(String reg, long pass);

	public void updateRegister(String reg, long pass);

	public String getbound(String type);

	public boolean getThinGateway(String mac);

	public List<ThinGatewayBean> getListThinGateway();

	public void setThinGatewayStatus(Integer status);

	/**
	 * This overload takes the thin gateway's id along with the status; the one-argument form above
	 * takes only a status.
	 */
	public void setThinGatewayStatus(Integer thin_id, Integer status);

	public int getThinGatewayWithMac(String mac);
	/**
	 * Returns a boxed Integer where the mac lookup above returns int, so the type allows a null
	 * result for callers to handle.
	 */
	public Integer getThinGatewayStatusWithId(Integer thin_id);

	public ThinGatewayBean getgetThinGatewayByid(Integer thin_id);
	
	public void addThinGateway(String gateway_mac, Integer thin_id,
			String phone, String ip, Integer gateway_bind_status);

	public void deleteThinDev(int thin_id);

	public void updataDevby_thin_id(int device_id, int thin_id);

	public void updateThinGateway(String szPhoneNum, String address);

	public void ExchangeThinGateway(ThinGatewayBean tbOld, ThinGatewayBean tbNew);

	public int getThingatewayfromdeviceWiththin_id(int thin_id);

	/***************************************************************************
	 * 配置接口
	 */

	public void CreatConfiger(String lkey);

	/**
	 * Stores a JSONObject under the key, but getConfiger returns a String for the same key, so
	 * readers parse the text themselves.
	 */
	public void setConfiger(String lkey, JSONObject text);

	public void delConfiger(String lkey);

	public String getConfiger(String lkey);

	/***************************************************************************
	 * 设备接口
	 */
	public void deleteAllofThinDev();
	public void addDev(List<DeviceBean> list_dev);
	/**
	 * addDev is overloaded: a whole list of device beans, or a single name with a control id.
	 */
	public void addDev(String name_2, int ctrl_id);

	public void deleteDev(int dev_id);

	public void deleteDev(String deviceAdress);

	public void deleteDevByIee(String IEE);

	public void updateDevByAdr(DeviceBean dev);

	public void updateDevByID(DeviceBean dev);

	public int getDevs();

	public List<DeviceBean> getListDevbyThin_Mac(String mac);

	public List<DeviceBean> getListDevById_adress( String dev_id,String adr);

	public List<DeviceBean> getListDevbyThin_Id(int thin_id);

	
	public List<DeviceBean> getListDevByRoomId(int room_id);

	public List<DeviceBean> getListDev();

	/**
	 * Despite the list-style name this returns one bean; getListDevAddrById returns only the
	 * address string for an id.
	 */
	public DeviceBean getListDevById(int device_id);

	public String getListDevAddrById(int parseInt);

	public List<DeviceBean> getListDev_com_adress();

	public List<DeviceBean> getListDev_Sql(String sql);

	public void ExchangeThinNextDev(int thin_Id, String lowerCase);

	public List<DeviceBean> getListDevByCom(String switchcom);

	/**
	 * The single-fire checker passes a lower-cased short address, calls equals on the result,
	 * treats "" as unknown and parses any other value as a hex device type. An implementation must
	 * therefore return "" rather than null when nothing matches.
	 */
	public String getCtrl_idAddrByaddr(String addr);

	
	public String[] getSafe();

	/**************************************************************************
	 * 房间接口
	 */
	public List<RoomBean> getRms();

	public int addRm(RoomBean rms);

	public int updateRm(RoomBean rms);

	public int deleteRm(int position);

	/**************************************************************************
	 * 场景接口
	 */
	public List<SceneBean> getListScene();

	public List<SceneBean> getListSceneByAction(String sceneNum);

	public void addScene(SceneBean scene);

	public void updateScene(SceneBean scene);

	public void deleteScene(SceneBean scene);

	/**
	 * Returns a single entry for a scene id; getSceneDevice returns a list for an address string.
	 */
	public SceneListDevice getSceneListDevice(int sceneID);

	public List<SceneListDevice> getSceneDevice(String adress_1);

	public List<ClientBean> getListClient();

	/***************************************************************************
	 * 动作接口
	 */

	public List<ActionBean> getListAbs();

	public void addAction(ActionBean ab);

	public void delActionByOrder(String szDeviceAddr, int nOrderType);

	/**
	 * Takes a complete statement as text, as getListDev_Sql does, so the caller assembles the SQL.
	 */
	public void execSql(String joinSql);

	public SceneBean getListSceneById(int parseInt);

	public int getThin_idfromdevBydev_id(int deviceAdress);

	public List<GangedBean> getGanagedByDeviceId(String device_Id);

	public List<ActionBean> getActionBeans(String ctrl_id);


	/***************************************************************************
	 * 禁动接口
	 */
	public int getjd_devicefromjd_by_jd_id(int jd_id);

	public List<JDBean> getJds(String jd_type);

	public List<KTBean> getKts(String jd_id);

	public List<JDActionBean> getJbs();

	public List<String> getJdActions(String jd_id);

	public List<LogInfoBean> getLogs();

	/*****************************************
	 * 获取版本号
	 */
	public int getVersion(int versionType);
}
