/*
 * Backs a list of rooms, one row per RoomBean showing the room name with edit and delete buttons.
 * The row layout follows a theme value read once from SD-card storage at construction. Edit opens
 * AddRoomActivity for that room. Delete asks for confirmation through a shared dialog builder. It
 * then sends a command to each device in the room, reloads App's device list, deletes the room
 * from the gateway database and drops it from the list the caller passed in.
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

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.GatewayDbService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.AddRoomActivity;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.io.Serializable;
import java.util.List;

public class RoomAdapter extends BaseAdapter {

	private Context mContext;
	private List<RoomBean> mlist;
	private LayoutInflater mInflater;
	/**
	 * One builder serves every row; each delete click overwrites its message and delete listener
	 * before showing it, so the dialog acts on the row clicked last.
	 */
	AlertDialog.Builder builder;
	private GatewayDbService gatewayDb = null;
	private CtrlZigbeeService zigbeeCtrl;
	private App app;

	private Sdcardrw file_data;
	/**
	 * Theme name from the "Mythemefile" file; it is read only here, so a later theme change shows
	 * only in adapters built afterwards.
	 */
	private String themeID;

	public RoomAdapter(Context context, List<RoomBean> ls, App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		gatewayDb = app.getDb();
		this.app = app;
		zigbeeCtrl = new CtrlZigbeeServiceImpl(app);
		this.mlist = ls;
		builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("删除房间");
		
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
			// A null theme, "green" and any other value use the default layout. Only "blue" switches
			// to the blue layout.
			if(themeID == null) {
				convertView = mInflater.inflate(R.layout.list_view_item, null);
			} else if(!themeID.equals("blue")) {
				convertView = mInflater.inflate(R.layout.list_view_item, null);
			} else if(themeID.equals("blue")) {
				convertView = mInflater.inflate(R.layout.list_view_item_blue, null);
			}
			h.ibEdit = (ImageButton) convertView.findViewById(R.id.ib_edit);
			h.ibDel = (ImageButton) convertView.findViewById(R.id.ib_del);
			h.tvRoomName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(h);
		}
		h.tvRoomName.setText(mlist.get(position).getRoomName());
		// Room id 1 gets no delete button; the else branch matters because a recycled row may
		// still carry the hidden state left from room 1.
		if (mlist.get(position).getRoom_id() == 1) {
			h.ibDel.setVisibility(View.INVISIBLE);
		} else {
			h.ibDel.setVisibility(View.VISIBLE);
		}

		// Listeners are set again on every bind because rows are recycled and each one must
		// capture the final position of its current binding.
		h.ibEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				Intent i = new Intent(mContext, AddRoomActivity.class);
				i.putExtra("room", (Serializable) mlist.get(position));
				// mContext must be an Activity, since the cast for the slide-in transition below
				// fails otherwise.
				mContext.startActivity(i);
				((Activity) mContext)
						.overridePendingTransition(R.anim.slide_up_in,
								R.anim.slide_up_in);
			}
		});

		h.ibDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				builder.setMessage("确定删除" + mlist.get(position).getRoomName()
						+ "吗?");
				builder.setNegativeButton("删除",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Devices are looked up and commanded by room id before the room
								// is deleted; only then is the list entry removed and the view
								// refreshed.
								updateRoom(mlist.get(position).getRoom_id());
								gatewayDb.deleteRm(mlist.get(position)
										.getRoom_id());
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

	/**
	 * Sends command "8c" with the fixed room value "0001" to each device in roomId, then replaces
	 * App's device list with a fresh read from getListDev(null, 0).
	 */
	private void updateRoom(int roomId) {
		List<DeviceBean> list = gatewayDb.getListDevByRoomId(roomId);
		String room = "0001";
		for (DeviceBean db : list) {
			zigbeeCtrl.sendOther(db.getThinId(), db.getDeviceAdress(), "8c",
					"00", room);
		}
		app.setListDevs(gatewayDb.getListDev(null, 0));
	}

	private class holder {
		ImageButton ibEdit;
		ImageButton ibDel;
		TextView tvRoomName;
	}
}
