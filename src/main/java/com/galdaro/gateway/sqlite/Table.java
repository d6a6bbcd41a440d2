package com.galdaro.gateway.sqlite;

/*
 * 本地数据库表名
 */
public class Table {
	// 动作表
	public static final String ACTION = "create table if not exists action (action_id integer primary key autoincrement,"
			+ "action_order text,"
			+ "jd_id integer REFERENCES jd(jd_id),"
			+ "order_name text,"
			+ "index_id integer,"
			+ "is_kt int" + ")";
	//系统配置表
	public static final String CONFIGER="create table if not exists configer (id integer primary key autoincrement,"
			+ "name text, "
			+ "data text)";
	// 设备表
	public static final String DEVICE = "create table if not exists device (device_id integer primary key autoincrement,"
			+ "device_name text,"// 设备名称
			+ "room_id Integer,"//房间id
			+ "ctrl_id text,"//控制码
			+ "device_adress text,"// 设备短地址
			+ "ctrl_type text,"// 控制类型
			+ "device_ie_adress text,"// 设备IEEE地址
			+ "device_num text,"// 设备编号
			+ "device_add_time " + " TIMESTAMP default (datetime('now', 'localtime')),"// 设备添加时间
			+ "hardwareVersions text,"// 硬件版本
			+ "softwareVersions text,"// 软件版本
			+ "treatyVersions text,"// 协议版本
			+ "produteDate text,"// 生产日期
			+ "key text,"// 密钥
			+ "info text,"// 自定义信息
			+ "come_time long," // 来电时间
			+ "out_time long," // 出电时间
			+ "is_enable int," // 是否可用 1 可用 0 不可用
			+ "dev_private integer," // 根据不同类型的设备适应不同的操作方式 如 dev_private=1就是窗帘设备
			+ "gateway text," // 对应关联的网关
			+ "_smart text," // 对应关联的智能家居系统 
			+ "thin_id integer," 
			+ "gangedEnable int not null default 1," 
			+ "bound text,"
			+ "is_repair integer"//记录网关调底盘时是否需要绑定
			+ ")";

	// 房间表
	public static final String ROOM = "create table if not exists room (room_id integer primary key autoincrement,"
			+ "room_name text,"
			+ "room_order text" + ")";
	// 定时表
	public static final String SCENE = "create table if not exists scene (scene_id integer primary key autoincrement,"
			+ "scene_name text," //场景名称
			+ "scene_info text," //场景信息
			+ "scene_come_time long,"//定时的开始时间
			+ "scene_out_time long,"//定时的结束时间
			+ "dates text,"
			+ "gateway text,"
			+ "_smart text,"
			+"sceneAlarmEnable int"/*场景报警按键开关*/
			+ ")";	
	// 联动表
	public static final String JD = "create table if not exists jd (jd_id integer primary key autoincrement,"
			+ "jd_name text,"
			+ "jd_add_time " + " TIMESTAMP default (datetime('now', 'localtime')),"
			+ "jd_device integer REFERENCES device(device_id),"// 设备
			+ "type_id integer," // 联动的场景 0 离家模式 1 回家模式 2 防盗模式
			+ "room_id integer REFERENCES room(room_id)," // 联动所属的房间
			+ "gateway text,"
			+ "_smart text" + ")";

	// 动作设备的动作可选区
	public static final String JDACTION = "create table if not exists jd_action (jd_action_id integer primary key autoincrement,"
			+ "action_name text," + "jd_type_id integer" + ")";

	// 场景
	public static final String SCENELISTDEVICE = "create table if not exists scene_list (scene_list_id integer primary key autoincrement,"
			+ "device_id integer ,"
			+ "action_order text,"
			+ "scene_id integer," 
			+ "scene_time text,"
			+ "is_jd integer,"// 是否联动 0 不是 1 是
			+ "action_name text," 
			+ "device_name text,"
			+ "com_id text," 
			+ "is_scene integer," 
			+ "device_adress text," 
			+"dev_type int,"
			+"add_time int,"
			+ "is_come int)";

	// 生成安保密码表
	public static final String SAFE = "create table if not exists safe (_id integer primary key autoincrement,"
			+ "psword text ," 
			//安防密码
			+ "delay integer," 
			//安防，布防 撤防
			+ "psword_ text," 
			//芯片密码 
			+ "_type_id integer" // 类型;
			+ ")";

	// 日志表
	public static final String LOGINFO = "create table if not exists log (log_id integer primary key autoincrement,"
			+ "device_id integer REFERENCES device(device_id)," + "log text,"
			+ "log_time " + " TIMESTAMP default (datetime('now', 'localtime'))"
			+ ")";
	
	// 瘦网关表
	public static final String THIN_GATEWAY = "create table if not exists thin_gateway (thin_id integer primary key autoincrement,"
			+ "thin_name text, "
			+ "thin_type integer, "
			+ "mac_addr text, "
			+ "ip_addr text, "
			+ "status integer" + ")";	
	
	//绑定通道表
	public static final String GANGED = "create table if not exists ganged (ganged_id integer primary key autoincrement,"
			+ "device_id integer REFERENCES device(device_id),"
			+ "ctrl_id text,"
			+ "ganged_info text,"
			+ "isOpen text,"//该通道的状态 是否打开 
			+ "gangedName text,"
			+ "gangedComeTime text," //开启定时的开始时间
			+ "gangedOutTime text," //开启定时的结束时间
			+ "repeatDate text" + ")";	
}
