package com.galdaro.gateway.sqlite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galdaro.gateway.bean.DeviceBean;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * 本地数据库 ztwy：建表、初始数据、查询与执行
 */
public class LocalDatabaseHold {

	// BackupTask and AutoBackup copy the file of this name.
	public static final String DB_NAME = "ztwy";
	// The schema of Table.java; a file of an older version is brought up to it in onUpgrade.
	private static final int DB_VERSION = 2;
	// MainActivity.sqlUpdataReceiver shows the "refresh the thin gateways" notice on this action.
	public static final String ACTION_SQL_UPDATE_DONE = "com.galdaro.sqlupdatadone.action";
	// MainActivity registers that receiver 6 s after it starts, and opens the database before.
	private static final long UPDATE_NOTICE_DELAY = 10 * 1000;

	// The first scene: all on / all off, group 0009 on the coordinators.
	private static final String SCENE_ALL_NAME = "全开/全关";
	private static final String SCENE_ALL_INFO = "0009";
	private static final String ROOM_DEFAULT_NAME = "默认房间";
	private static final String DEFAULT_PASSWORD = "123456";

	private static final String[] TABLES = { Table.DEVICE, Table.ROOM, Table.JD,
			Table.ACTION, Table.JDACTION, Table.SCENE, Table.SCENELISTDEVICE,
			Table.SAFE, Table.LOGINFO, Table.THIN_GATEWAY, Table.GANGED,
			Table.CONFIGER };

	private static LocalDatabaseHold instance;

	private final Context context;
	private final DbHelper helper;
	private SQLiteDatabase db;
	private boolean upgraded = false;

	private LocalDatabaseHold(Context context) {
		this.context = context;
		this.helper = new DbHelper(context);
	}

	/**
	 * One holder per application. The same holder is returned again after a restore, so the
	 * DAO, which keeps the first holder, goes on using it.
	 */
	public static synchronized LocalDatabaseHold getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (instance == null || instance.context != app) {
			instance = new LocalDatabaseHold(app);
		}
		return instance;
	}

	public synchronized void open() {
		db = helper.getWritableDatabase();
		if (upgraded) {
			upgraded = false;
			sendUpdateDone();
		}
	}

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	private synchronized SQLiteDatabase getDb() {
		if (!isOpen()) {
			open();
		}
		return db;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return getDb().rawQuery(sql, selectionArgs);
	}

	/**
	 * null bindArgs means a statement without arguments.
	 */
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		try {
			if (bindArgs == null) {
				getDb().execSQL(sql);
			} else {
				getDb().execSQL(sql, bindArgs);
			}
		} catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage() + " : " + sql, e);
		}
	}

	/**
	 * Writes new device rows in one transaction. A device keeps its id when no row has it yet;
	 * otherwise the row gets the next id, which is written back into the bean.
	 */
	public void addDev(List<DeviceBean> devs) {
		if (devs == null || devs.isEmpty()) {
			return;
		}
		SQLiteDatabase sdb = getDb();
		String cols = "device_name,room_id,ctrl_id,device_adress,device_ie_adress,device_num,"
				+ "device_add_time,info,come_time,is_enable,dev_private,gangedEnable,is_repair,thin_id";
		String vals = "?,?,?,?,?,?,coalesce(?,datetime('now','localtime')),?,?,1,?,?,?,?";
		SQLiteStatement withId = sdb.compileStatement("insert into device(device_id," + cols
				+ ")values(?," + vals + ")");
		SQLiteStatement withoutId = sdb.compileStatement("insert into device(" + cols
				+ ")values(" + vals + ")");
		sdb.beginTransaction();
		try {
			for (DeviceBean dev : devs) {
				SQLiteStatement st = withoutId;
				int i = 1;
				if (dev.getDevice_id() > 0 && !hasDevice(sdb, dev.getDevice_id())) {
					st = withId;
					st.clearBindings();
					st.bindLong(i++, dev.getDevice_id());
				} else {
					st.clearBindings();
				}
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDeviceName());
				st.bindLong(i++, dev.getRoom_id());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDevice_com());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDeviceAdress());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDeviceIEAdress());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDeviceNum());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getDeviceAddTime());
				DatabaseUtils.bindObjectToProgram(st, i++, dev.getInfo());
				st.bindLong(i++, dev.getComeTime());
				st.bindLong(i++, dev.getDevPrivate());
				st.bindLong(i++, dev.getGangedEnableState() ? 1 : 0);
				st.bindLong(i++, dev.getIs_repair());
				st.bindLong(i++, dev.getThinId());
				long rowId = st.executeInsert();
				if (rowId > 0) {
					dev.setDevice_id((int) rowId);
				}
			}
			sdb.setTransactionSuccessful();
		} finally {
			sdb.endTransaction();
			withId.close();
			withoutId.close();
		}
	}

	private static boolean hasDevice(SQLiteDatabase sdb, int id) {
		return DatabaseUtils.longForQuery(sdb,
				"select count(*) from device where device_id=?",
				new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Seeds the rows a new or wiped database needs; rows still there are left alone. null uses
	 * the held database (the wipes in ManageGateway and ManageThinGateway).
	 */
	public void initData(SQLiteDatabase database) {
		SQLiteDatabase sdb = database != null ? database : getDb();
		sdb.beginTransaction();
		try {
			// 安防密码、布防延时(秒)、管理密码
			if (count(sdb, "select count(*) from safe where _type_id=1") == 0) {
				sdb.execSQL("insert into safe(psword,delay,psword_,_type_id)values(?,0,?,1)",
						new Object[] { DEFAULT_PASSWORD, DEFAULT_PASSWORD });
			}
			// 数据版本(同步时间)
			if (count(sdb, "select count(*) from safe where _type_id=2") == 0) {
				sdb.execSQL("insert into safe(delay,_type_id)values(?,2)",
						new Object[] { System.currentTimeMillis() });
			}
			// 安防状态 0 在家(撤防)
			if (count(sdb, "select count(*) from safe where _type_id=3") == 0) {
				sdb.execSQL("insert into safe(delay,_type_id)values(0,3)");
			}
			// 默认房间：删除房间时设备移到 room 1
			if (count(sdb, "select count(*) from room where room_id=1") == 0) {
				sdb.execSQL("insert into room(room_id,room_name,room_order)values(1,?,?)",
						new Object[] { ROOM_DEFAULT_NAME, "1" });
			}
			// 全开/全关场景
			if (count(sdb, "select count(*) from scene where scene_info=?", SCENE_ALL_INFO) == 0) {
				sdb.execSQL("insert into scene(scene_name,scene_info)values(?,?)",
						new Object[] { SCENE_ALL_NAME, SCENE_ALL_INFO });
			}
			// 配置项：只被 update 的行
			if (count(sdb, "select count(*) from configer where name=?", "account") == 0) {
				sdb.execSQL("insert into configer(name,data)values(?,?)",
						new Object[] { "account", " " });
			}
			if (count(sdb, "select count(*) from configer where name=?", "AlarmInfo") == 0) {
				sdb.execSQL("insert into configer(name,data)values(?,?)",
						new Object[] { "AlarmInfo", "{\"data\":\"\"}" });
			}
			sdb.setTransactionSuccessful();
		} finally {
			sdb.endTransaction();
		}
	}

	private static long count(SQLiteDatabase sdb, String sql, String... args) {
		return DatabaseUtils.longForQuery(sdb, sql, args.length == 0 ? null : args);
	}

	private static void createTables(SQLiteDatabase sdb) {
		for (String ddl : TABLES) {
			sdb.execSQL(ddl);
		}
	}

	/**
	 * Adds the columns of a Table.java statement that an older table lacks. The statement is
	 * built once as a temp table to read its columns.
	 */
	private static void addMissingColumns(SQLiteDatabase sdb, String ddl) {
		int p = ddl.indexOf('(');
		String table = ddl.substring("create table if not exists ".length(), p).trim();
		String scratch = "upgrade_" + table;
		Set<String> have = new HashSet<String>();
		Cursor c = sdb.rawQuery("pragma main.table_info(" + table + ")", null);
		try {
			while (c.moveToNext()) {
				have.add(c.getString(1).toLowerCase());
			}
		} finally {
			c.close();
		}
		sdb.execSQL("drop table if exists temp." + scratch);
		sdb.execSQL("create temp table " + scratch + " " + ddl.substring(p));
		c = sdb.rawQuery("pragma temp.table_info(" + scratch + ")", null);
		try {
			while (c.moveToNext()) {
				String name = c.getString(1);
				if (have.contains(name.toLowerCase())) {
					continue;
				}
				String def = "\"" + name + "\" " + c.getString(2);
				String dflt = c.getString(4);
				// ALTER TABLE takes only constant defaults: device_add_time stays without one.
				if (dflt != null && dflt.indexOf('(') < 0) {
					def += " default " + dflt;
					if (c.getInt(3) == 1) {
						def += " not null";
					}
				}
				sdb.execSQL("alter table " + table + " add column " + def);
			}
		} finally {
			c.close();
		}
		sdb.execSQL("drop table temp." + scratch);
	}

	private void sendUpdateDone() {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("LocalDatabaseHold", "数据库升级完成");
				context.sendBroadcast(new Intent(ACTION_SQL_UPDATE_DONE));
			}
		}, UPDATE_NOTICE_DELAY);
	}

	private class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onConfigure(SQLiteDatabase sdb) {
			// The backups copy the single file "ztwy", so no write-ahead log beside it.
			sdb.disableWriteAheadLogging();
		}

		@Override
		public void onCreate(SQLiteDatabase sdb) {
			createTables(sdb);
			initData(sdb);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
			createTables(sdb);
			for (String ddl : TABLES) {
				addMissingColumns(sdb, ddl);
			}
			initData(sdb);
			upgraded = true;
		}
	}
}
