/*
 * Keeps one model object per air conditioner, electric heat, water heat and ventilation unit in
 * the app's device list, grouped by type so list adapters can show them. follow() compares the
 * device list with the models it already has: it keeps the ones still listed, creates the new ones
 * and drops the rest. listChanged() runs follow() on the main thread. Each incoming frame goes
 * through parsingCmd() to every model, and each model that claims the frame gets its type's
 * adapter refreshed. Commands leave through sendToZigbee(), which only sends to addresses still in
 * the device list. Maps are changed under the instance lock, and adapters are touched only on the
 * main looper.
 */
package com.galdaro.smarthome.anypad;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.galdaro.gateway.bean.DevTypeEnum;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 设备组：中央空调、地暖、水暖、新风设备（2d..30）的模型。
 * 把收到的每一帧交给各设备解析，发送设备的命令，并在UI线程刷新登记的列表适配器。
 */
public class DeviceGroup {
	/**
	 * Created by the first getSingle call, and listChanged does nothing until then.
	 */
	private static DeviceGroup single = null;

	private App app;
	/**
	 * The per-type lists are handed out as they are by getDeviceByType, so an adapter that holds
	 * one sees follow's additions and removals.
	 */
	private HashMap<DevTypeEnum, ArrayList<Device>> devices;
	/** 每个设备按瘦网关、短地址、类型和通道登记 */
	private HashMap<String, Device> units = new HashMap<String, Device>();
	/**
	 * One adapter per type: a second addAdapter for the same type replaces the first.
	 */
	private HashMap<DevTypeEnum, BaseAdapter> adapters;
	private Handler uiHandler;

	/**
	 * Only the first call's app is used; later arguments are ignored.
	 */
	public static synchronized DeviceGroup getSingle(App app) {
		if (single == null) {
			single = new DeviceGroup(app);
		}
		return single;
	}

	private DeviceGroup(App app) {
		this.app = app;
		// Bound to the main looper, so notification and listChanged reach adapters on the UI
		// thread from any calling thread.
		uiHandler = new Handler(Looper.getMainLooper());
		adapters = new HashMap<DevTypeEnum, BaseAdapter>();
		devices = new HashMap<DevTypeEnum, ArrayList<Device>>();
		devices.put(DevTypeEnum.AirConditioner, new ArrayList<Device>());
		devices.put(DevTypeEnum.ElectricHeat, new ArrayList<Device>());
		devices.put(DevTypeEnum.WaterHeat, new ArrayList<Device>());
		devices.put(DevTypeEnum.Ventilation, new ArrayList<Device>());
		follow();
	}

	/**
	 * 设备表变了（设备加入、删除、重新读出）：在UI线程让设备组跟上
	 */
	public static synchronized void listChanged() {
		final DeviceGroup dg = single;
		if (dg != null) {
			dg.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					dg.follow();
				}
			});
		}
	}

	/**
	 * 设备表里新的设备建模型，设备表里已没有的移出（不再显示、解析和发送），变了的类型刷新
	 */
	private synchronized void follow() {
		List<DeviceBean> list = app.getListDevs();
		// Swap maps: every key still listed is taken out of left, so whatever remains in left
		// afterwards has gone from the device list.
		HashMap<String, Device> left = units;
		units = new HashMap<String, Device>();
		// A copy is iterated so concurrent edits of the app list cannot disturb the loop; a null
		// list counts as empty and drops every model.
		for (DeviceBean bean : list == null ? new ArrayList<DeviceBean>() : new ArrayList<DeviceBean>(list)) {
			DevTypeEnum type = bean.getDevType();
			// The key joins thin id, address, type and channel with colons, so beans that differ
			// in any one of them get separate models.
			String key = bean.getThinId() + ":" + bean.getDeviceAdress() + ":" + type + ":" + bean.getDeviceNum();
			// Beans with no type are skipped, and a duplicate key in the same list keeps only its
			// first bean.
			if (type == null || units.containsKey(key)) {
				continue;
			}
			Device device = left.remove(key);
			if (device == null) {
				switch (type) {
				case AirConditioner:
					device = new ACDevice(bean, this);
					break;
				case ElectricHeat:
					device = new EHDevice(bean, this);
					break;
				case WaterHeat:
					device = new WHDevice(bean, this);
					break;
				case Ventilation:
					device = new VentilationDevice(bean, this);
					break;
				// Other types get no model and no entry in units.
				default:
					continue;
				}
				devices.get(type).add(device);
				notification(type);
			}
			units.put(key, device);
		}
		// Leftover models leave their type list, and each removal queues a refresh of that type.
		for (Device device : left.values()) {
			devices.get(device.getDevType()).remove(device);
			notification(device.getDevType());
		}
	}

	/**
	 * 该类型设备的列表（共享，不是拷贝）
	 */
	public synchronized ArrayList<Device> getDeviceByType(DevTypeEnum type) {
		// An unknown type gets an empty list stored, so later calls return the same object.
		ArrayList<Device> list = devices.get(type);
		if (list == null) {
			list = new ArrayList<Device>();
			devices.put(type, list);
		}
		return list;
	}

	public synchronized void addAdapter(DevTypeEnum type, BaseAdapter adapter) {
		adapters.put(type, adapter);
	}

	public synchronized void reMoveAdapter(DevTypeEnum type) {
		adapters.remove(type);
	}

	/**
	 * 在UI线程刷新该类型登记的适配器
	 */
	public void notification(final DevTypeEnum type) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				BaseAdapter adapter;
				synchronized (DeviceGroup.this) {
					// The adapter is looked up when the post runs, so one removed in the meantime
					// is not touched.
					adapter = adapters.get(type);
				}
				if (adapter == null) {
					return;
				}
				// Adapters that take push events get the type name as the message instead of
				// notifyDataSetChanged.
				if (adapter instanceof MessagePushReceiver.IMessagePushEvent) {
					((MessagePushReceiver.IMessagePushEvent) adapter).onMessagePush(type.name());
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 发送命令：负载为 sub+cmd+data+addr
	 */
	public void sendToZigbee(int thinId, String addr, String sub, String cmd, String data) {
		CtrlZigbeeService czs = app.getCtrlZigBee();
		List<DeviceBean> list = app.getListDevs();
		// With no service or no list, nothing is sent and nothing is reported back.
		if (czs == null || list == null) {
			return;
		}
		// 移出的设备的查询线程还在运行：设备表里已没有的地址不再发送
		for (DeviceBean bean : new ArrayList<DeviceBean>(list)) {
			// addr must not be null. The first match sends once, even when several channels share
			// the address.
			if (bean.getThinId() == thinId && addr.equals(bean.getDeviceAdress())) {
				czs.sendOther(thinId, addr, sub, cmd, data);
				return;
			}
		}
	}

	/**
	 * 每一帧交给所有设备解析，被解析的设备所在列表随后刷新
	 */
	public void parsingCmd(String cmd) {
		if (cmd == null) {
			return;
		}
		// Snapshot under the lock, so models parse, notify and send without holding it while
		// follow may change the lists.
		ArrayList<Device> all = new ArrayList<Device>();
		synchronized (this) {
			for (ArrayList<Device> list : devices.values()) {
				all.addAll(list);
			}
		}
		for (Device device : all) {
			try {
				// Several models may claim one frame; each one that does queues a refresh of its
				// type.
				if (device.parsingCmd(cmd)) {
					notification(device.getDevType());
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
