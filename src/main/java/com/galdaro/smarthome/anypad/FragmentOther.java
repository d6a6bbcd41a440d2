/*
 * Builds room tabs from the app's cached room and device lists and shows the sockets of the
 * checked room. Selecting a tab asks the ZigBee control for that room's socket states and refills
 * the adapter. onMessagePush refreshes the adapter, and a ListViewUpdate message also rebuilds the
 * tabs and reloads the room it names. A one-shot timer started in onStart reloads the current room
 * one second later.
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdaro.gateway.adapter.SwitchAdapter;
import com.galdaro.gateway.adapter.SwitchAdapterBlue;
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

/**
 * Other-devices page: one radio button per room that holds a socket (type 7), with that room's
 * sockets two to a row (SwitchAdapter, or SwitchAdapterBlue for the blue theme).
 */
public class FragmentOther extends MyActivity {
	/**
	 * Socket type code, compared with getDevType_Int.
	 */
	private static final int OTHER_TYPE = 7;

	private App app;
	private Sdcardrw file_data;
	private String FocuseID;
	private String themeID;
	private int roomId = 0;
	private RadioGroup rg;
	private ListView lv;
	private SwitchAdapter sa;
	private SwitchAdapterBlue sab;
	private List<RoomBean> rbs = new ArrayList<RoomBean>();
	/**
	 * All sockets; devs below holds the checked room's subset, and it is the list the adapter was
	 * built with.
	 */
	private List<DeviceBean> list = new ArrayList<DeviceBean>();
	private ArrayList<DeviceBean> devs = new ArrayList<DeviceBean>();
	private View v = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier creation is detached from its old parent before a new one is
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
		if ("blue".equals(themeID)) {
			v = inflater.inflate(R.layout.fragment_other_blue, container, false);
		} else {
			v = inflater.inflate(R.layout.fragment_other, container, false);
		}
		app = (App) getActivity().getApplication();
		lv = (ListView) v.findViewById(R.id.lv_show);

		initHlist();
		getRG(v);
		// With no socket in any known room, the no_data layout is returned and neither adapter is
		// created.
		if (rbs.size() > 0) {
			if ("blue".equals(themeID)) {
				sab = new SwitchAdapterBlue(getActivity(), devs, app);
				lv.setAdapter(sab);
			} else {
				sa = new SwitchAdapter(getActivity(), devs, app);
				lv.setAdapter(sa);
			}
			lv.setItemsCanFocus(true);
			lv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						app.getMain().updatahandler.sendEmptyMessage(338);
					}
					return false;
				}
			});
			((RadioButton) rg.getChildAt(0)).setChecked(true);
		} else {
			v = inflater.inflate(R.layout.no_data, container, false);
		}
		return v;
	}

	private void getRG(View v) {
		rg = (RadioGroup) v.findViewById(R.id.rg_room);
		addRoomButtons();
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids outside the room list are ignored.
				if (checkedId < 0 || checkedId >= rbs.size()) {
					return;
				}
				// Button ids equal positions in rbs.
				roomId = rbs.get(checkedId).getRoom_id();
				getOther(roomId);
			}
		});
	}

	private void addRoomButtons() {
		rg.removeAllViews();
		for (int i = 0; i < rbs.size(); i++) {
			RadioButton radioButton = new RadioButton(getActivity());
			radioButton.setPadding(15, 3, 15, 10);
			radioButton.setText(rbs.get(i).getRoomName());
			radioButton.setTextSize(20);
			radioButton.setId(i);
			radioButton.setButtonDrawable(getResources().getDrawable(R.color.transparent));
			// MyFocusefile "open" selects the focus variant of the tab background.
			boolean focuse = "open".equals(FocuseID);
			if ("blue".equals(themeID)) {
				radioButton.setBackgroundResource(focuse ? R.drawable.top_foucs_blue_focuse
						: R.drawable.top_foucs_blue);
			} else {
				radioButton.setBackgroundResource(focuse ? R.drawable.top_foucs_focuse
						: R.drawable.top_foucs);
			}
			rg.addView(radioButton);
		}
	}

	private void initHlist() {
		// Each room gets one tab however many sockets it holds, because the same RoomBean is added
		// again. Tab order follows HashSet iteration, not the room list.
		Set<RoomBean> setRbs = new HashSet<RoomBean>();
		List<RoomBean> mrbs = app.getListRooms();
		list.clear();
		rbs.clear();
		// A socket whose room is not in the room list stays in list but gets no tab.
		for (DeviceBean dev : app.getListDevs()) {
			if (dev.getDevType_Int() == OTHER_TYPE) {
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

	private void getOther(int id) {
		devs.clear();
		// The state query for this room's sockets is sent before the adapter is refilled.
		app.getCtrlZigBee().DevStateByRm(id, new int[] { OTHER_TYPE });
		for (DeviceBean dev : list) {
			if (dev.getRoom_id() == id) {
				devs.add(dev);
			}
		}
		// setData recounts the rows of the two-per-row adapters.
		if (sa != null) {
			sa.setData(devs);
		}
		if (sab != null) {
			sab.setData(devs);
		}
	}

	private void notifyAdapter() {
		// Only one of the two exists, depending on the theme.
		BaseAdapter adapter = sa != null ? sa : sab;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "fragmentother" + msg);
		notifyAdapter();
		if (msg != null && msg.startsWith("ListViewUpdate") && rg != null) {
			initHlist();
			addRoomButtons();
			try {
				// 14 is the length of "ListViewUpdate", so "ListViewUpdate5" selects room 5. An
				// unparsable suffix is logged, and the previous room is reloaded.
				roomId = Integer.parseInt(msg.substring(14));
			} catch (NumberFormatException e) {
				ShowMsg.LOGMSG("fragmentother", "room id " + msg);
			}
			getOther(roomId);
		}
	}

	TimerTask tmtask = null;
	Timer timer = null;
	/**
	 * Handles the message on the thread the fragment was built on, so getOther does not run on the
	 * timer thread.
	 */
	Handler notifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				getOther(roomId);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onStart() {
		tmtask = new TimerTask() {
			public void run() {
				notifyHandler.sendEmptyMessage(1);
			}
		};
		timer = new Timer();
		// Runs once after 1000 ms; it does not repeat.
		timer.schedule(tmtask, 1000);
		notifyAdapter();
		super.onStart();
	}

	@Override
	public void onStop() {
		// Cancelled on stop, so no reload happens after the page is hidden.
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
