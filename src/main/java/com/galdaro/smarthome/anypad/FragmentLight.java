/*
 * Shows the app's light devices (types 1, 11, 64 and 65) by room: a radio button per room that
 * holds such a device, and a DeviceAdapter list of the checked room's lights. onCreateView reads
 * the theme and focus files, gathers rooms, builds the buttons and checks the first, so its
 * listener fills devs before the adapter wraps that same list. devs is shared in place by the
 * adapter, the long-click screen and every refresh. Each start schedules a reload one second
 * later, stop cancels it, and pushed "ListViewUpdate" messages rebuild rooms and buttons and move
 * to the room id they carry.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdaro.gateway.adapter.DeviceAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentLight extends MyActivity {
	private App app;
	private DeviceAdapter da;
	private Sdcardrw file_data;
	int index = 0;
	private String FocuseID;
	private String themeID;
	private int roomId = 0;
	private RadioGroup rg;
	private ListView lvDev;
	/**
	 * Rooms holding at least one light, indexed by radio button id.
	 */
	private List<RoomBean> rbs = new ArrayList<RoomBean>();
	/**
	 * Every light device found in the app's device list, across all rooms.
	 */
	private List<DeviceBean> ls = new ArrayList<DeviceBean>();
	/**
	 * Lights of the selected room; the adapter and DevNewsActivity both read this same list.
	 */
	private ArrayList<DeviceBean> devs = new ArrayList<DeviceBean>();
	private View v = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view kept from an earlier call is detached from its old parent before a new layout is
		// inflated.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// A missing theme file or "green" gives the default layout, "blue" gives the blue one.
		if (themeID == null) {
			v = inflater.inflate(R.layout.fragment_light, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.fragment_light, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.fragment_light_blue, container, false);
		}

		lvDev = (ListView) v.findViewById(R.id.lv_show);
		lvDev.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Opens DevNewsActivity with the long-pressed row position under "arg2" and the
				// whole devs list, so the position indexes that list.
				Intent it = new Intent(getActivity(), DevNewsActivity.class);
				it.putExtra("arg2", arg2);
				Bundle b = new Bundle();
				b.putSerializable("devs", devs);
				it.putExtras(b);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.slide_up_in,
						R.anim.slide_up_in);
				return true;
			}
		});

		// app must be set before initHlist reads the device and room lists from it.
		app = (App) getActivity().getApplication();
		initHlist();
		getRG(v);
		if (rbs.size() > 0) {
			((RadioButton) rg.getChildAt(0)).setChecked(true);
			da = new DeviceAdapter(getActivity(), devs, app);
			lvDev.setAdapter(da);
		} else {
			// With no room holding a light, the no-data layout replaces the inflated one.
			v = inflater.inflate(R.layout.no_data, container, false);
		}
		return v;
	}

	@Override
	public void onStart() {
		// The adapter is refreshed on start only when its idle flag is set.
		if (da != null) {
			if (da.idle) {
				da.notifyDataSetChanged();
			}
		}
		ShowMsg.LOGMSG("flight", "onStart" + roomId);
		dodelay();
		super.onStart();
	}

	private int the_times_of_start = 0;
	Timer timer = null;
	TimerTask tmtask = null;
	/**
	 * Built on the thread that creates the fragment, so the timer's message runs getLight and the
	 * refresh there.
	 */
	Handler notifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				getLight(roomId);
				if (da != null) {
					da.notifyDataSetChanged();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void dodelay() {
		// A new task is made on every start, since a TimerTask cannot be scheduled twice and
		// onStop cancels the current one.
		tmtask = new TimerTask() {
			public void run() {
				notifyHandler.sendEmptyMessage(1);
			}
		};
		timer = new Timer();
		timer.schedule(tmtask, 1000);
	}

	@Override
	public void onStop() {
		// Cancelling both the task and the timer drops a pending reload and ends the timer's
		// thread.
		if (tmtask != null) {
			tmtask.cancel();
		}
		tmtask = null;
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		ShowMsg.LOGMSG("flight", "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ShowMsg.LOGMSG("flight", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		ShowMsg.LOGMSG("flight", "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Uses the loop index as each button's id, so a checked id maps back to rbs; background and
	 * list focusability follow the theme and focus files, with a missing focus file treated like
	 * "close".
	 */
	private void getRG(View v) {
		rg = (RadioGroup) v.findViewById(R.id.rg_room);
		for (int i = 0; i < rbs.size(); i++) {
			RadioButton radioButton = new RadioButton(getActivity());
			radioButton.setPadding(15, 3, 15, 10);
			radioButton.setText(rbs.get(i).getRoomName());
			radioButton.setTextSize(20);
			radioButton.setId(i);
			radioButton.setButtonDrawable(getResources().getDrawable(
					R.color.transparent));
			if (themeID == null) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lvDev.setItemsCanFocus(true);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lvDev.setItemsCanFocus(true);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lvDev.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue_focuse);
					lvDev.setItemsCanFocus(true);
				}
			}
			rg.addView(radioButton);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				index = checkedId;
				// For example checkedId 1 selects rbs.get(1) and shows the lights whose room id
				// equals that room's id.
				roomId = rbs.get(checkedId).getRoom_id();
				ShowMsg.LOGMSG("roomId", "roomId=" + roomId + "checkedId="
						+ checkedId);
				getLight(roomId);
				if (da != null) {
					da.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Keeps each device of type 1, 11, 64 or 65 in ls and adds the first room whose id matches it;
	 * the set drops repeats by RoomBean equality, so button order follows the set, not the app's
	 * room list.
	 */
	private void initHlist() {
		Set<RoomBean> setRbs = new HashSet<RoomBean>();
		List<RoomBean> mrbs = app.getListRooms();
		List<DeviceBean> dbs = app.getListDevs();
		setRbs.clear();
		ls.clear();
		rbs.clear();

		for (DeviceBean dev : dbs) {
			if (dev.getDevType_Int() == 1 || dev.getDevType_Int() == 11
					|| dev.getDevType_Int() == 64 || dev.getDevType_Int() == 65) {
				ls.add(dev);
				for (RoomBean rb : mrbs) {
					if (rb.getRoom_id() == dev.getRoom_id()) {
						setRbs.add(rb);
						break;
					}
				}
			}
		}
		rbs.addAll(setRbs);
	}

	/**
	 * Asks the ZigBee control for the states of the four light types in this room, then refills
	 * devs with the matching lights from ls; callers refresh the adapter afterwards.
	 */
	private void getLight(int roomId) {
		devs.clear();
		app.getCtrlZigBee().DevStateByRm(roomId, new int[] { 1, 11, 64, 65 });
		for (DeviceBean dev : ls) {
			if (dev.getDevType_Int() == 1 || dev.getDevType_Int() == 11
					|| dev.getDevType_Int() == 64 || dev.getDevType_Int() == 65) {
				if (dev.getRoom_id() == roomId) {
					devs.add(dev);
				}
			}
		}
	}

	/**
	 * Every push refreshes an idle adapter. A message starting with "ListViewUpdate" rebuilds ls,
	 * rooms and buttons from the app's current data, then cuts off that 14-character prefix:
	 * "ListViewUpdate3" switches to room 3, and a non-integer suffix makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "fragmentlight" + msg);
		if (da != null) {
			if (da.idle) {
				da.notifyDataSetChanged();
			}
		}
		if (msg != null && msg.startsWith("ListViewUpdate")) {
			ls.clear();
			Set<RoomBean> setRbs = new HashSet<RoomBean>();
			for (DeviceBean dev : app.getListDevs()) {
				if (dev.getDevType_Int() == 1 || dev.getDevType_Int() == 11
						|| dev.getDevType_Int() == 64
						|| dev.getDevType_Int() == 65) {
					ls.add(dev);
					for (RoomBean rb : app.getListRooms()) {
						if (rb.getRoom_id() == dev.getRoom_id()) {
							setRbs.add(rb);
							break;
						}
					}
				}
			}
			rbs.clear();
			rbs.addAll(setRbs);
			devs.clear();
			for (DeviceBean dev : ls) {
				if (dev.getDevType_Int() == 1
						|| dev.getDevType_Int() == 11
						|| dev.getDevType_Int() == 64
						|| dev.getDevType_Int() == 65) {
					if (dev.getRoom_id() == roomId) {
						devs.add(dev);
					}
				}
			}
			// The new buttons reuse ids 0 to n-1 and none is checked, so the listener does not
			// fire here.
			rg.removeAllViews();
			for (int i = 0; i < rbs.size(); i++) {
				RadioButton radioButton = new RadioButton(getActivity());
				radioButton.setPadding(15, 3, 15, 10);
				radioButton.setText(rbs.get(i).getRoomName());
				radioButton.setTextSize(20);
				radioButton.setId(i);
				radioButton.setButtonDrawable(getResources().getDrawable(
						R.color.transparent));
				// Any theme other than "blue" gets the default drawables; only backgrounds are
				// set, so list focusability stays as getRG left it.
				if ("blue".equals(themeID)) {
					radioButton.setBackgroundResource("open".equals(FocuseID)
							? R.drawable.top_foucs_blue_focuse : R.drawable.top_foucs_blue);
				} else {
					radioButton.setBackgroundResource("open".equals(FocuseID)
							? R.drawable.top_foucs_focuse : R.drawable.top_foucs);
				}
				rg.addView(radioButton);
			}

			// devs was filled for the old room above; getLight now clears it and loads the room
			// named in the message.
			roomId = Integer.parseInt(msg.substring(14, msg.length()));
			getLight(roomId);
			if (da != null) {
				da.notifyDataSetChanged();
			}
		}
	}
}
