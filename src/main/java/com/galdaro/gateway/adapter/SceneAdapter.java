/*
 * Lists scene panels, one row per SceneBean, with edit, sync and delete buttons. The repair and
 * OTA buttons in the shared layout are hidden. Edit and sync open SceneAddActivity or
 * SceneSyncActivity with the scene as extra "scene". After confirmation, delete cancels the
 * scene's alarms and removes the scene through the ZigBee service and the database. It then resets
 * each scene-panel device bound to the scene and drops the scene from the given list.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galdaro.gateway.alarm.service.AlarmService;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;
import com.galdaro.smarthome.anypad.SceneAddActivity;
import com.galdaro.smarthome.anypad.SceneSyncActivity;

import java.util.List;

public class SceneAdapter extends BaseAdapter {

	private final String NAME = "场景面板";
	private Context mContext;
	private List<SceneBean> mlist;
	private LayoutInflater mInflater;
	private GatewayDbService gds = null;
	private CtrlZigbeeService czs = null;
	App app;
	private Sdcardrw file_data;
	// 记录主题的名字
	private String themeID;

	public SceneAdapter(Context context, List<SceneBean> ls, App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mlist = ls;
		gds = app.getDb();
		this.app = app;
		czs = new CtrlZigbeeServiceImpl(app);
		
		file_data = new Sdcardrw();
		file_data.init(mContext);// 初始化sd卡
		// 读取sd上面的数据的值
		themeID = (file_data.readSDFile("Mythemefile"));
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder h = null;
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			// Null or "green" selects the default layout and "blue" the blue one.
			if(themeID == null) {
				convertView = mInflater.inflate(R.layout.adapter_dev_manage, null);
			} else if(themeID.equals("green")) {
				convertView = mInflater.inflate(R.layout.adapter_dev_manage, null);
			} else if(themeID.equals("blue")) {
				convertView = mInflater.inflate(R.layout.adapter_dev_manage_blue, null);
			}
			h.ibEdit = (ImageButton) convertView.findViewById(R.id.ib_edit);
			h.ibDel = (ImageButton) convertView.findViewById(R.id.ib_del);
			h.tvSceneName = (TextView) convertView.findViewById(R.id.tv_name);
			h.btnSync = (ImageButton) convertView.findViewById(R.id.ib_ganged);
			h.btnRepair = (ImageButton) convertView
					.findViewById(R.id.ib_repair);
			h.otaUpdate = (ImageButton) convertView
					.findViewById(R.id.ota_update);
			convertView.setTag(h);
		}
		// Hidden on every bind, since this adapter reuses a layout whose repair and OTA buttons it
		// does not use.
		h.btnRepair.setVisibility(View.GONE);
		h.otaUpdate.setVisibility(View.GONE);
		final SceneBean scene = mlist.get(position);
		// 如果是默认面板，就需要把删除的按钮给隐藏掉，无法对其进行删除，但是可以修改名字
		if (scene.getScene_id() == 1) {
			h.ibDel.setVisibility(View.INVISIBLE);
		} else {
			// Needed because a recycled row may still have the button hidden from scene 1.
			h.ibDel.setVisibility(View.VISIBLE);
		}

		h.tvSceneName.setText(scene.getSceneName());
		h.ibEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Message code 338 goes to the main screen's handler before each button's action
				// here; mContext must be an Activity for the transition cast.
				app.getMain().updatahandler.sendEmptyMessage(338);
				Intent i = new Intent(mContext, SceneAddActivity.class);
				i.putExtra("scene", scene);
				mContext.startActivity(i);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});
		h.btnSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				Intent i = new Intent(mContext, SceneSyncActivity.class);
				i.putExtra("scene", scene);
				mContext.startActivity(i);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_up_in,
						R.anim.slide_up_in);
			}
		});

		h.ibDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				// A fresh builder per click, so each dialog's delete action is tied to this row's
				// scene and position.
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setIcon(android.R.drawable.ic_delete);

				builder.setTitle("删除场景");
				builder.setMessage("确定删除吗?");
				builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlarmService as;
						// Alarms are cancelled only when the scene's alarm is enabled. A positive
						// come time cancels the alarm keyed by sceneInfo, and a positive out time
						// cancels the one keyed by sceneInfo plus "&"; both use the "每天" repeat
						// label.
						if (scene.getAlarmEnable()) {
							as = new AlarmService();
							if (scene.getComeTime() > 0) {
								as.cancelAlarm(mContext, "每天",
										scene.getSceneInfo());
							}
							if (scene.getOutTime() > 0) {
								as.cancelAlarm(mContext, "每天",
										scene.getSceneInfo() + "&");
							}
						}
						// Order is ZigBee delete, then scene_list rows by scene_id, the scene
						// record and the bound panels, and only then the in-memory row, so an
						// exception thrown earlier leaves the list entry in place.
						czs.delScene(scene);
						gds.execSql("delete from scene_list where scene_id="
								+ scene.getScene_id());
						gds.deleteScene(scene);
						resetSceneDev(scene);
						mlist.remove(position);
						notifyDataSetChanged();
					}
				});
				builder.setPositiveButton("取消", null);
				builder.show();
			}
		});

		return convertView;
	}

	private class holder {
		ImageButton ibEdit;
		ImageButton ibDel;
		TextView tvSceneName;
		ImageButton btnSync;
		ImageButton btnRepair;
		ImageButton otaUpdate;
	}

	/**
	 * 删除场景面板时，将场景面板浏览数据进行初始化
	 */
	private void resetSceneDev(SceneBean sb) {

		// Matches panel devices (type 0x0a) whose info equals the scene's sceneInfo. Devices with
		// null info are skipped, and sb's sceneInfo must be non-null. Each match gets command
		// "b7"/"0b" with its device number followed by "07020000", e.g. number "01" gives
		// "0107020000". Its info then becomes "0" and its name returns to the default panel name,
		// saved with updateDev(dev, false).
		List<DeviceBean> devs = app.getListDevs();
		for (DeviceBean dev : devs) {
			if (dev.getDevType_Int() == 0x0a) {
				if (dev.getInfo() != null
						&& sb.getSceneInfo().equals(dev.getInfo())) {
					czs.sendOther(dev.getThinId(), dev.getDeviceAdress(),
							"b7", "0b", dev.getDeviceNum() + "07020000");
					dev.setInfo("0");
					dev.setDeviceName("场景面板");
					gds.updateDev(dev, false);
				}
			}
		}
	}

}
