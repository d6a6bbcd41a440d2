/*
 * Shows the gas valves (device type 6) grouped by room: one radio button per room that holds such
 * a device, and for the checked room one table row per valve with its name, its current value and
 * open and close buttons. initHlist fills the valve list and the room list, and getRG builds the
 * buttons from the room list. Checking a button sets roomId and calls getValve, which requests
 * fresh states and redraws through showRows. One second after each start a timer refreshes the
 * checked room again, and onStop cancels that timer. Pushes received through MyActivity either
 * rebuild the rooms or only redraw the rows.
 */
package com.galdaro.smarthome.anypad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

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
 * Valve page: one radio button per room that holds a gas device (type 6, whose valve is the
 * 机械手), with one row per valve in tb_valve: name, gas reading, open and close. Opening asks for
 * a confirmation first, as DevEditActivity does.
 */
public class FragmentValve extends MyActivity {
	/**
	 * Device type used to collect valves, and the only type asked for in state requests.
	 */
	private static final int VALVE_TYPE = 6;

	private App app;
	private Sdcardrw file_data;
	private String FocuseID;
	private String themeID;
	/**
	 * Room whose valves are shown; 0 until a button is checked or a push names a room, and reused
	 * by the timer refresh and by pushes whose room id does not parse.
	 */
	private int roomId = 0;
	private RadioGroup rg;
	private TableLayout tbValve;
	/**
	 * Rooms holding at least one valve, in button order; each button's index is its position here.
	 */
	private List<RoomBean> rbs = new ArrayList<RoomBean>();
	/**
	 * Every valve device from every room, rebuilt by initHlist.
	 */
	private List<DeviceBean> ls = new ArrayList<DeviceBean>();
	/**
	 * Valves of roomId only, the list showRows draws.
	 */
	private List<DeviceBean> devs = new ArrayList<DeviceBean>();
	private View v = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view kept from an earlier creation is detached from the parent it still has; a new
		// view is inflated below in either case.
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
		v = inflater.inflate(R.layout.fragment_valve, container, false);
		tbValve = (TableLayout) v.findViewById(R.id.tb_valve);

		app = (App) getActivity().getApplication();
		// initHlist must run before getRG, because the buttons are built from rbs.
		initHlist();
		getRG(v);
		// Checking the first button fires the listener set in getRG, which loads that room's
		// valves; with no valve rooms the no_data layout is returned instead.
		if (rbs.size() > 0) {
			((RadioButton) rg.getChildAt(0)).setChecked(true);
		} else {
			v = inflater.inflate(R.layout.no_data, container, false);
		}
		return v;
	}

	@Override
	public void onStart() {
		// Runs before super.onStart registers the push receiver; the refresh itself arrives one
		// second later.
		dodelay();
		super.onStart();
	}

	@Override
	public void onStop() {
		// Cancelling both stops a refresh still pending when the page stops within a second of
		// starting; the next onStart schedules a new one.
		if (tmtask != null) {
			tmtask.cancel();
		}
		tmtask = null;
		if (tmtimer != null) {
			tmtimer.cancel();
		}
		tmtimer = null;
		super.onStop();
	}

	TimerTask tmtask = null;
	Timer tmtimer = null;
	/**
	 * The handler belongs to the thread that created the fragment, so the timer's message runs
	 * getValve and touches the views there, not on the Timer thread.
	 */
	Handler notifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				getValve(roomId);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * schedule with a single delay and no period, so each start gives exactly one refresh.
	 */
	private void dodelay() {
		tmtask = new TimerTask() {
			public void run() {
				notifyHandler.sendEmptyMessage(1);
			}
		};
		tmtimer = new Timer();
		tmtimer.schedule(tmtask, 1000);
	}

	private void getRG(View v) {
		rg = (RadioGroup) v.findViewById(R.id.rg_room);
		addRoomButtons();
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids outside rbs, such as the -1 a RadioGroup reports when its check is cleared,
				// are ignored.
				if (checkedId < 0 || checkedId >= rbs.size()) {
					return;
				}
				// Button ids equal positions in rbs.
				roomId = rbs.get(checkedId).getRoom_id();
				getValve(roomId);
				app.getMain().updatahandler.sendEmptyMessage(338);
			}
		});
	}

	private void addRoomButtons() {
		// Old buttons go first so that a rebuild after a device-list push does not duplicate
		// rooms.
		rg.removeAllViews();
		for (int i = 0; i < rbs.size(); i++) {
			RadioButton radioButton = new RadioButton(getActivity());
			radioButton.setPadding(15, 3, 15, 10);
			radioButton.setText(rbs.get(i).getRoomName());
			radioButton.setTextSize(20);
			radioButton.setId(i);
			radioButton.setButtonDrawable(getResources().getDrawable(R.color.transparent));
			// The focus and theme values read from storage pick one of four backgrounds: "open"
			// selects the focus variants and "blue" the blue ones.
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
		// The set keeps each room once: a room with two valves matches the same RoomBean from the
		// room list twice. The set's iteration order, not the room list's, decides the button
		// order.
		Set<RoomBean> setRbs = new HashSet<RoomBean>();
		List<RoomBean> mrbs = app.getListRooms();
		ls.clear();
		rbs.clear();
		for (DeviceBean dev : app.getListDevs()) {
			// A valve whose room is missing from the room list is still kept in ls but gets no
			// button.
			if (dev.getDevType_Int() == VALVE_TYPE) {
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

	private void getValve(int id) {
		devs.clear();
		// After asking the controller for the room's valve states, the rows are drawn at once from
		// the values the beans already hold.
		app.getCtrlZigBee().DevStateByRm(id, new int[] { VALVE_TYPE });
		for (DeviceBean dev : ls) {
			if (dev.getRoom_id() == id) {
				devs.add(dev);
			}
		}
		showRows();
	}

	/** 每个阀门一行：名称、燃气状态、开阀、关阀 */
	private void showRows() {
		// Pushes and the timer can arrive before the table exists or after the fragment is
		// detached; nothing is drawn then.
		if (tbValve == null || getActivity() == null) {
			return;
		}
		// Rows are rebuilt from scratch each time, so a redraw shows the current name and value of
		// every valve.
		tbValve.removeAllViews();
		for (final DeviceBean dev : devs) {
			TableRow row = new TableRow(getActivity());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(10, 10, 10, 10);

			TextView tvName = new TextView(getActivity());
			tvName.setText(dev.getDeviceName());
			tvName.setTextSize(20);
			tvName.setPadding(10, 0, 30, 0);
			row.addView(tvName);

			TextView tvValue = new TextView(getActivity());
			// A null value shows as an empty cell.
			tvValue.setText(dev.getValue() == null ? "" : dev.getValue());
			tvValue.setTextSize(18);
			tvValue.setPadding(10, 0, 30, 0);
			row.addView(tvValue);

			Button btnOpen = new Button(getActivity());
			btnOpen.setText("开阀");
			btnOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// The open frame is sent only from the positive button; cancelling or
					// dismissing the dialog sends nothing.
					new AlertDialog.Builder(getActivity()).setTitle("机械手操作")
							.setMessage("请先确认煤气泄漏已经处理完成，确认打开机械手？")
							.setPositiveButton("确认打开", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									app.getCtrlZigBee().sendOther(dev.getThinId(),
											dev.getDeviceAdress(), dev.getDevice_com(), "09", "01");
								}
							}).setNegativeButton("取消操作", null).show();
				}
			});
			row.addView(btnOpen);

			Button btnClose = new Button(getActivity());
			btnClose.setText("关阀");
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// Closing sends at once with no confirmation; its frame differs from the open
					// frame only in the last field, "00" instead of "01".
					app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(),
							dev.getDevice_com(), "09", "00");
				}
			});
			row.addView(btnClose);
			tbValve.addView(row);
		}
	}

	@Override
	public void onMessagePush(String msg, int id, int ktId) {
		Log.w("message", "fragmentvalve" + msg);
		// Before the radio group exists there are no buttons to rebuild and no rows to redraw.
		if (rg == null) {
			return;
		}
		if (msg != null && msg.startsWith("ListViewUpdate")) {
			// The device list changed: rebuild the rooms, then show the room the message names.
			initHlist();
			addRoomButtons();
			try {
				// "ListViewUpdate" is 14 characters, so "ListViewUpdate12" selects room 12. A bare
				// prefix or a non-number leaves roomId unchanged. The rebuilt buttons start
				// unchecked while the rows follow roomId.
				roomId = Integer.parseInt(msg.substring(14));
			} catch (NumberFormatException e) {
				ShowMsg.LOGMSG("fragmentvalve", "room id " + msg);
			}
			getValve(roomId);
		} else {
			// A state or sensor value changed; redraw the rows of the shown room.
			showRows();
		}
	}
}
