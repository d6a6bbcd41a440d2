/*
 * Lists every device in App with its room name, then queries the devices one at a time over
 * ZigBee, each step a handler message QUERY_SPACE milliseconds after the last send. Replies arrive
 * through SignalPushReceiver and fill in signal strength and software version. One list is shared
 * by the query chain, the push callback and the adapter. Each reply updates every row with the
 * matching short address, then asks the handler to redraw. The receiver is registered in
 * onCreateView and released, along with any pending query steps, in onDestroyView.
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.adapter.GetdevsSignalAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.DevicesignalBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.broadcastReceiver.SignalPushReceiver;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信号表：刷新时依次向每个设备查询信号强度（81 00 09）和软件版本（81 00 03），
 * 回复经 SignalPushReceiver（"com.galdaro.SIGNAL.MessagePush.action"）填入表格。
 */
public class Signal_SuperFragment extends Fragment implements View.OnClickListener,
		SignalPushReceiver.SIMessagePushEvent {

	/** 两个查询之间的间隔，避免瘦网关一次收到太多帧 */
	private static final long QUERY_SPACE = 300;
	private static final int MSG_QUERY = 1;
	private static final int MSG_UPDATE = 2;

	private View v;
	private App app;
	private TextView tvCount;
	private GetdevsSignalAdapter adapter;
	private List<DevicesignalBean> list = new ArrayList<DevicesignalBean>();
	private SignalPushReceiver spr;
	/**
	 * The next row queryNext will examine. refresh resets it to 0.
	 */
	private int queryIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.activity_getdevices__signal, container, false);
		app = (App) getActivity().getApplication();
		tvCount = (TextView) v.findViewById(R.id.textView1);
		ListView lv = (ListView) v.findViewById(R.id.dev_signal_list);
		v.findViewById(R.id.signal_btn_back).setOnClickListener(this);
		v.findViewById(R.id.signal_btn_refresh).setOnClickListener(this);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				return false;
			}
		});
		// initList must run after tvCount is found, since it sets the count, and before the
		// adapter is created so the adapter gets the filled list.
		initList();
		adapter = new GetdevsSignalAdapter(getActivity(), app);
		adapter.setdata(list);
		lv.setAdapter(adapter);
		spr = new SignalPushReceiver();
		spr.register(getActivity(), this);
		refresh();
		return v;
	}

	@Override
	public void onDestroyView() {
		handler.removeMessages(MSG_QUERY);
		if (spr != null) {
			spr.unRegister(getActivity());
			spr = null;
		}
		super.onDestroyView();
	}

	/** 每个设备一行（同一地址的多路设备只查询一次，但都显示） */
	private void initList() {
		list.clear();
		List<RoomBean> rooms = app.getListRooms();
		for (DeviceBean dev : app.getListDevs()) {
			DevicesignalBean bean = new DevicesignalBean();
			bean.device = dev;
			bean.setRoomname("");
			if (rooms != null) {
				for (RoomBean rm : rooms) {
					// Rooms are matched by id. A device with no matching room keeps the empty
					// name.
					if (rm.getRoom_id() == dev.getRoom_id()) {
						bean.setRoomname(rm.getRoomName());
						break;
					}
				}
			}
			list.add(bean);
		}
		tvCount.setText("设备总数：" + list.size());
	}

	private void refresh() {
		for (DevicesignalBean bean : list) {
			// Values are cleared first, so a device that never answers shows 0 and no version
			// after a refresh.
			bean.setSignal_intensity(0);
			bean.setSoftversion(null);
		}
		adapter.notifyDataSetChanged();
		// Pending steps are dropped before the index resets, so two query chains never run at
		// once.
		handler.removeMessages(MSG_QUERY);
		queryIndex = 0;
		handler.sendEmptyMessage(MSG_QUERY);
	}

	/**
	 * Queries one device per step; a device sharing an address with an earlier row (another
	 * channel of the same module) is skipped, since the module answers for all of them.
	 */
	private void queryNext() {
		while (queryIndex < list.size()) {
			DeviceBean dev = list.get(queryIndex).device;
			queryIndex++;
			boolean asked = false;
			// Only earlier rows are scanned, so the first row for each pair of thin gateway id and
			// address is queried and later rows are skipped. For example, rows 0 and 1 with the
			// same id and address "abcd" send once, from row 0.
			for (int i = 0; i < queryIndex - 1; i++) {
				DeviceBean other = list.get(i).device;
				if (other.getThinId() == dev.getThinId()
						&& dev.getDeviceAdress() != null
						&& dev.getDeviceAdress().equals(other.getDeviceAdress())) {
					asked = true;
					break;
				}
			}
			// Skipped rows and rows without an address do not wait; the loop moves straight on. So
			// one step sends at most one pair of queries.
			if (asked || dev.getDeviceAdress() == null) {
				continue;
			}
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "81", "00", "09");
			app.getCtrlZigBee().sendOther(dev.getThinId(), dev.getDeviceAdress(), "81", "00", "03");
			// The next step is scheduled only after a send, so the chain stops once the loop runs
			// past the last row.
			handler.sendEmptyMessageDelayed(MSG_QUERY, QUERY_SPACE);
			return;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_QUERY:
				queryNext();
				break;
			case MSG_UPDATE:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (view.getId()) {
		case R.id.signal_btn_back:
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.signal_btn_refresh:
			// The device table is reread into App before the rows are rebuilt, so added or removed
			// devices appear.
			app.setListDevs(app.getDb().getListDev(null, 0));
			initList();
			refresh();
			break;
		default:
			break;
		}
	}

	/**
	 * Messages from HandlerDev: "signal" + frame (b0500a81, signal byte before the short
	 * address), "signal2" + frame (b0501281, signal byte 16 characters further ahead, before the
	 * IEEE address), and "3" + frame (soft version at characters 14-18). Every frame ends with the
	 * 4-character short address followed by 10 trailing characters.
	 */
	@Override
	public void onMessagePush(String message) {
		ShowMsg.LOGMSG("signal", message);
		try {
			String frame;
			int signalEnd = -1;
			boolean isVersion = false;
			// "signal2" must be tested before "signal", because "signal" is its prefix.
			if (message.startsWith("signal2")) {
				frame = message.substring("signal2".length());
				// signalEnd is the index just past the signal byte: 30 characters from the end for
				// "signal2" and 14 for "signal". For example, a 40-character "signal" frame has
				// its address at 26 to 30 and its signal byte at 24 to 26.
				signalEnd = frame.length() - 30;
			} else if (message.startsWith("signal")) {
				frame = message.substring("signal".length());
				signalEnd = frame.length() - 14;
			} else if (message.startsWith("3")) {
				frame = message.substring(1);
				isVersion = true;
			} else {
				return;
			}
			String adress = StringUtil.subStr(frame, frame.length() - 14, frame.length() - 10);
			int signal = 0;
			String soft = null;
			if (isVersion) {
				soft = StringUtil.subStr(frame, 14, 18);
			} else {
				signal = StringUtil.to10(StringUtil.subStr(frame, signalEnd - 2, signalEnd));
				// The byte is read as signed. For example, "c4" (196) becomes -60, while "3c"
				// stays 60.
				signal = signal >= 128 ? signal - 256 : signal;
			}
			boolean found = false;
			for (DevicesignalBean bean : list) {
				// The match ignores case and does not compare the thin gateway id. Every row with
				// this address is updated, so all channels of one module show the same values.
				if (adress.equalsIgnoreCase(bean.device.getDeviceAdress())) {
					if (isVersion) {
						bean.setSoftversion(soft);
					} else {
						bean.setSignal_intensity(signal);
					}
					found = true;
				}
			}
			if (found) {
				// The redraw goes through handler, so the adapter is notified on the thread that
				// created the handler.
				handler.sendEmptyMessage(MSG_UPDATE);
			}
		} catch (Exception e) {
			// Any exception while parsing is printed and the message is dropped.
			e.printStackTrace();
		}
	}
}
