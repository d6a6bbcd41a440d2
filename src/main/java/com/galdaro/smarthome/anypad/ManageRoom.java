/*
 * Fragment that shows the rooms from the database, with buttons to add a room or go back. The
 * layout is chosen by the theme name in Mythemefile. initView wires the views once per created
 * view. The room list is fetched again in each onResume, handed to the App and wrapped in a new
 * RoomAdapter, so rooms added in AddRoomActivity appear on return. Button clicks and finger-up
 * touches on the list send message 338 to the main screen's updatahandler.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.galdaro.gateway.adapter.RoomAdapter;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.List;

public class ManageRoom extends Fragment implements OnClickListener {

	private App app;
	private List<RoomBean> ls;
	private ListView lvRoom;
	private Button btnAddRoom;// 增加房间
	private Sdcardrw file_data;
	private String themeID;

	private android.view.View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			v = inflater.inflate(R.layout.manage_room, container, false);
		} else {
			if (themeID.equals("green")) {
				v = inflater.inflate(R.layout.manage_room, container, false);
			}
			if (themeID.equals("blue")) {
				v = inflater.inflate(R.layout.manage_room_blue, container, false);
			}
		}
		app = (App) getActivity().getApplication();
		initView(v);
		return v;
	}

	// 界面初始化
	private void initView(View v) {
		lvRoom = (ListView) v.findViewById(R.id.lv_show);
		btnAddRoom = (Button) v.findViewById(R.id.btn_add_room);
		v.findViewById(R.id.ib_room_manage_back).setOnClickListener(this);
		btnAddRoom.setOnClickListener(this);
		// Registered once here, unlike the adapter, which onResume replaces every time. Returning
		// false lets the list keep scrolling and handling taps.
		lvRoom.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on each resume, and the same list is stored on the App so both hold the current
		// rows.
		ls = app.getDb().getRms();
		app.setListRooms(ls);
		RoomAdapter ra = new RoomAdapter(getActivity(), ls, app);
		lvRoom.setAdapter(ra);

	}

	public void onClick(View v) {
		// Sent before the switch, so it goes out for every click, including ids that match no
		// case.
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.ib_room_manage_back:
			// 返回按钮的事件处理
			FragmentManager fm = getFragmentManager();
			// Pops this fragment off the back stack; the pop is carried out after this handler
			// returns.
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.btn_add_room:
			Intent i = new Intent(getActivity(), AddRoomActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_in);
			break;
		default:
			break;
		}
	}
}
