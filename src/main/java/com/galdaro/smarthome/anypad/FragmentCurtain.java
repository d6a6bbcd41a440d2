/*
 * Shows the app's curtain devices (types 2 and 66) grouped by room: one radio button per room that
 * holds such a device, with that room's devices listed below. onCreateView reads the theme and
 * focus settings from files, builds the room list and buttons, then checks the first button, whose
 * listener fills devs before the CurtainAdapter is created on that same list. devs is the one list
 * shared by the adapter, the long-click screen and every refresh, so refreshes clear and refill it
 * in place. After each start a one-second timer reloads the current room, and pushed
 * "ListViewUpdate" messages rebuild the rooms and switch to the room id they carry.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdaro.gateway.adapter.CurtainAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentCurtain extends MyActivity {
	int index = 0;
	private String FocuseID;
	private Sdcardrw file_data;
	private String themeID;
	private App app;
	/**
	 * Rooms holding at least one curtain, indexed by radio button id.
	 */
	private List<RoomBean> rbs = new ArrayList<RoomBean>();
	/**
	 * Curtains of the selected room; the adapter and DevNewsActivity both read this same list.
	 */
	private ArrayList<DeviceBean> devs = new ArrayList<DeviceBean>();
	private CurtainAdapter ca;
	private ListView lv;
	/**
	 * Every curtain device found in the app's device list, across all rooms.
	 */
	private List<DeviceBean> list = new ArrayList<DeviceBean>();
	/**
	 * Room currently shown; starts at 0 until a button is checked or a push names a room.
	 */
	private int roomId = 0;
	private RadioGroup rg;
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
			v = inflater.inflate(R.layout.fragment_curtain, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.fragment_curtain, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.fragment_curtain_blue, container,
					false);
		}
		app = (App) getActivity().getApplication();

		lv = (ListView) v.findViewById(R.id.lv_show);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Long-pressing a row sends message 338 to the main screen's handler, then opens
				// DevNewsActivity with the row position under "arg2" and the whole devs list, so
				// the position indexes that list.
				app.getMain().updatahandler.sendEmptyMessage(338);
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

		// Rooms must be collected before getRG can build one button per room.
		initHlist();
		getRG(v);
		if (rbs.size() > 0) {
			((RadioButton) rg.getChildAt(0)).setChecked(true);
			ca = new CurtainAdapter(getActivity(), devs, app);
			lv.setAdapter(ca);
			lv.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only the finger lift is reported; returning false leaves scrolling and
					// clicks to the list itself.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						app.getMain().updatahandler.sendEmptyMessage(338);
					}
					return false;
				}
			});
		} else {
			// With no room holding a curtain, the no-data layout replaces the inflated one and the
			// list gets no adapter.
			v = inflater.inflate(R.layout.no_data, container, false);
		}
		return v;
	}

	/**
	 * Uses the loop index as each button's id, so a checked id maps straight back to rbs;
	 * background and list focusability follow the theme and focus files, with a missing focus file
	 * treated like "close".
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
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lv.setItemsCanFocus(true);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_focuse);
					lv.setItemsCanFocus(true);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
					lv.setItemsCanFocus(false);
				} else if (FocuseID.equals("open")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue_focuse);
					lv.setItemsCanFocus(true);
				}
			}

			rg.addView(radioButton);
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// For example checkedId 2 selects rbs.get(2) and shows the curtains whose room id
				// equals that room's id.
				index = checkedId;
				roomId = rbs.get(checkedId).getRoom_id();
				getCurtain(roomId);
				if (ca != null) {
					ca.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Keeps every device of type 2 or 66 in list and adds the first room whose id matches it; the
	 * set drops repeats by RoomBean equality, so button order is the set's iteration order, not
	 * the app's room order.
	 */
	private void initHlist() {
		Set<RoomBean> setRbs = new HashSet<RoomBean>();
		List<RoomBean> mrbs = app.getListRooms();
		List<DeviceBean> dbs = app.getListDevs();
		setRbs.clear();
		list.clear();
		rbs.clear();
		for (DeviceBean dev : dbs) {
			if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
				list.add(dev);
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
	 * Empties devs and refreshes the adapter at once so old rows disappear, asks the ZigBee
	 * control for the states of types 2 and 66 in this room, then refills devs with the matching
	 * curtains from list.
	 */
	private void getCurtain(int id) {
		devs.clear();
		if (ca != null) {
			ca.notifyDataSetChanged();
		}
		app.getCtrlZigBee().DevStateByRm(id, new int[] { 2, 66 });
		for (DeviceBean dev : list) {
			if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
				if(dev.getRoom_id() == id){
					devs.add(dev);
				}
			}
		}
	}

	/**
	 * Any push refreshes the visible rows. A message starting with "ListViewUpdate" rebuilds list,
	 * rooms and buttons from the app's current data, then cuts off that 14-character prefix:
	 * "ListViewUpdate5" switches to room 5, while a suffix that is not an integer makes parseInt
	 * throw NumberFormatException.
	 */
	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "fragmentcurtain" + msg);
		if (ca != null) {
			ca.notifyDataSetChanged();
		}
		if (msg != null && msg.startsWith("ListViewUpdate")) {
			list.clear();
			Set<RoomBean> setRbs = new HashSet<RoomBean>();
			for (DeviceBean dev : app.getListDevs()) {
				if (dev.getDevType_Int() == 2 || dev.getDevType_Int() == 66) {
					list.add(dev);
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
			for (DeviceBean dev : list) {
				if (dev.getDevType_Int() == 2
						|| dev.getDevType_Int() == 66) {
					if(dev.getRoom_id() == roomId){
						devs.add(dev);
					}
				}
			}
			// The new buttons reuse ids 0 to n-1 and none is checked, so the listener does not
			// fire here.
			rg.removeAllViews();
			
	
			for(int i = 0; i < rbs.size(); i++){
				RadioButton radioButton = new RadioButton(getActivity());
				radioButton.setPadding(15, 3, 15, 10);
				radioButton.setText(rbs.get(i).getRoomName());
				radioButton.setTextSize(20);
				radioButton.setId(i);
				radioButton.setButtonDrawable(getResources().getDrawable(R.color.transparent));
				// Any theme other than "blue" gets the default drawables; only backgrounds are
				// set, so list focusability stays as getRG left it.
				radioButton.setBackgroundResource("blue".equals(themeID)
						? ("open".equals(FocuseID) ? R.drawable.top_foucs_blue_focuse : R.drawable.top_foucs_blue)
						: ("open".equals(FocuseID) ? R.drawable.top_foucs_focuse : R.drawable.top_foucs));
				rg.addView(radioButton);
			}
							
			roomId = Integer.parseInt(msg.substring(14,	msg.length()));
			getCurtain(roomId);
			if (ca != null) {
				ca.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Built on the thread that creates the fragment, so timer messages run the reload there rather
	 * than on the timer thread.
	 */
	Handler notifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {

				getCurtain(roomId);
				if (ca != null) {
					ca.notifyDataSetChanged();
				}

			}
			super.handleMessage(msg);
		}

	};
	Timer timer = null;
	TimerTask tmtask = null;

	@Override
	public void onStart() {
		// Each start schedules one reload a second later, so room states are requested again on
		// returning to this screen.
		dodelay();
		if (ca != null) {
			ca.notifyDataSetChanged();
		}
		super.onStart();
	}

	private void dodelay() {
		// An existing task is kept; onStop sets it to null, so a start after a stop builds a fresh
		// one.
		if (tmtask == null) {
			tmtask = new TimerTask() {
				public void run() {
					notifyHandler.sendEmptyMessage(1);
				}
			};
		}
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
		super.onStop();
	}
}
