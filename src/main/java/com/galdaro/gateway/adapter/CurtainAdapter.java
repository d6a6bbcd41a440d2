/*
 * Binds a list of curtain devices to rows that have open, stop and close buttons. The look of each
 * row is set by a theme and a focus mode, which are read once from files when the adapter is
 * built. Each button click sends message 338 to the main activity's handler and sends a command
 * through the Zigbee control service; open and close also store the new value on the device bean
 * and redraw the list. In focus mode the buttons record in the public X, Y and fsm fields which
 * row and button hold focus. A caller can set lastPosition and lastPositionX so that the next bind
 * of that row asks the given button for focus.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.broadcastReceiver.MessagePushReceiver;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class CurtainAdapter extends BaseAdapter implements MessagePushReceiver.IMessagePushEvent {
	private LayoutInflater mInflater;
	private List<DeviceBean> mlist;
	private Context mContext;
	private Sdcardrw file_data;
	private App app;
	private String themeID, FocuseID;
	private Drawable drawableTopOpen, drawableTopOpen1, drawableTopClose,
			drawableTopClose1;
	private CtrlZigbeeService czs = null;
/**
 * -1 means unset for each of these fields. X, Y and fsm are written by the focus listeners. This
 * class only resets lastPosition and lastPositionX to -1, so any other value in them is set from
 * outside and used once by getView.
 */
public int lastPosition = -1,lastPositionX = -1,fsm = -1,X = -1,Y = -1;


	public CurtainAdapter(Context context, List<DeviceBean> ls, App app) {

		mContext = context;
		file_data = new Sdcardrw();
		file_data.init(mContext);
		// Both values are read once and stay fixed for the adapter's life.
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// A null theme loads the same four images as "green".
		if (themeID == null) {
			// 未设置主题 默认为无
			drawableTopOpen = mContext.getResources().getDrawable(
					R.drawable.curtain_open);
			drawableTopOpen1 = mContext.getResources().getDrawable(
					R.drawable.curtain_open_1);
			drawableTopClose = mContext.getResources().getDrawable(
					R.drawable.curtain_close);
			drawableTopClose1 = mContext.getResources().getDrawable(
					R.drawable.curtain_close_1);
		} else if (themeID.equals("green")) {
			drawableTopOpen = mContext.getResources().getDrawable(
					R.drawable.curtain_open);
			drawableTopOpen1 = mContext.getResources().getDrawable(
					R.drawable.curtain_open_1);
			drawableTopClose = mContext.getResources().getDrawable(
					R.drawable.curtain_close);
			drawableTopClose1 = mContext.getResources().getDrawable(
					R.drawable.curtain_close_1);
		} else if (themeID.equals("blue")) {
			// The blue theme swaps in the _blue variant of each of the four images.
			drawableTopOpen = mContext.getResources().getDrawable(
					R.drawable.curtain_open_blue);
			drawableTopOpen1 = mContext.getResources().getDrawable(
					R.drawable.curtain_open_1_blue);
			drawableTopClose = mContext.getResources().getDrawable(
					R.drawable.curtain_close_blue);
			drawableTopClose1 = mContext.getResources().getDrawable(
					R.drawable.curtain_close_1_blue);
		}
		mInflater = LayoutInflater.from(mContext);
		mlist = ls;
		this.app = app;
		czs = new CtrlZigbeeServiceImpl(app);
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
		// The holder is final so that the focus listeners below can read its current position.
		final holder h;
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			// The null and "green" themes share layouts and only "blue" differs. A focus value of
			// "open" picks the _focuse layouts.
			if (themeID == null) {
				if (FocuseID == null)
					convertView = mInflater.inflate(R.layout.adapter_curtain,
							null);
				else if (FocuseID.equals("close"))
					convertView = mInflater.inflate(R.layout.adapter_curtain,
							null);
				else if (FocuseID.equals("open"))
					convertView = mInflater.inflate(
							R.layout.adapter_curtain_focuse, null);

			} else if (themeID.equals("green")) {
				if (FocuseID == null)
					convertView = mInflater.inflate(R.layout.adapter_curtain,
							null);
				else if (FocuseID.equals("close"))
					convertView = mInflater.inflate(R.layout.adapter_curtain,
							null);
				else if (FocuseID.equals("open"))
					convertView = mInflater.inflate(
							R.layout.adapter_curtain_focuse, null);

			} else if (themeID.equals("blue")) {
				if (FocuseID == null)
					convertView = mInflater.inflate(
							R.layout.adapter_curtain_blue, null);
				else if (FocuseID.equals("close"))
					convertView = mInflater.inflate(
							R.layout.adapter_curtain_blue, null);
				else if (FocuseID.equals("open"))
					convertView = mInflater.inflate(
							R.layout.adapter_curtain_blue_focuse, null);

			}
			h.btnOpen = (Button) convertView.findViewById(R.id.ib_curtain_open);
			h.btnStop = (Button) convertView.findViewById(R.id.ib_stop);
			h.btnClose = (Button) convertView
					.findViewById(R.id.ib_curtain_close);
			h.tvDevName = (TextView) convertView.findViewById(R.id.curtain_name);
			
			// Unless the focus mode is "open", the buttons are kept out of key focus, so focus
			// stays on the list row.
			if (FocuseID == null) {
				h.btnOpen.setFocusable(false);
				h.btnStop.setFocusable(false);
				h.btnClose.setFocusable(false);
			} else if (FocuseID.equals("close")) {
				h.btnOpen.setFocusable(false);
				h.btnStop.setFocusable(false);
				h.btnClose.setFocusable(false);
			} else if (FocuseID.equals("open")) {
				h.btnOpen.setFocusable(true);
				h.btnStop.setFocusable(true);
				h.btnClose.setFocusable(true);
				
				// 记录获得焦点的行(Y)与按钮(X: 1开 2停 3关)
				h.btnOpen.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus)
						{
							Log.w("zxf","getopen"+position);
							fsm = 1;
							// This reads h.position rather than the captured position. Focus
							// listeners are attached only when the view is inflated, while the
							// recycled view's holder is updated on every bind. The logged position
							// is the row this view was first bound to.
							Y = h.position;
							X = 1;
						}
						else
						{
							Log.w("zxf","lostopen"+position);
							// Losing focus clears Y and X but leaves fsm at 1.
							Y = -1;
							X = -1;
						}
					}
					
				});
				
				h.btnStop.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus)
						{
							Log.w("zxf","getstop"+position);
							fsm = 1;
							Y = h.position;
							X = 2;
						}
						else
						{
							Log.w("zxf","loststop"+position);
							Y = -1;
							X = -1;
						}
					}
					
				});
				
				h.btnClose.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if(hasFocus)
						{
							Log.w("zxf","getclose"+position);
							fsm = 1;
							Y = h.position;
							X = 3;
						}
						else
						{
							Log.w("zxf","lostclose"+position);
							Y = -1;
							X = -1;
						}
					}
					
				});
			}
			convertView.setTag(h);
		}
			// Updated on every bind so that the focus listeners, which are set once per view,
			// report the row currently shown.
			h.position = position;
			// A value of "0" shows the plain open image with the _1 close image, and any other
			// value shows the opposite pair. All rows share the four drawables, and
			// setCompoundDrawables needs bounds already set on a drawable, so setBounds runs
			// before each use.
			if (mlist.get(position).getValue().equals("0")) {
				drawableTopOpen.setBounds(0, 0,
						drawableTopOpen.getMinimumWidth(),
						drawableTopOpen.getMinimumHeight());
				drawableTopClose1.setBounds(0, 0,
						drawableTopClose1.getMinimumWidth(),
						drawableTopClose1.getMinimumHeight());
				h.btnClose.setCompoundDrawables(null, drawableTopClose1, null,
						null);
				h.btnOpen.setCompoundDrawables(null, drawableTopOpen, null,
						null);
			} else {
				drawableTopOpen1.setBounds(0, 0,
						drawableTopOpen1.getMinimumWidth(),
						drawableTopOpen1.getMinimumHeight());
				drawableTopClose.setBounds(0, 0,
						drawableTopClose.getMinimumWidth(),
						drawableTopClose.getMinimumHeight());
				h.btnClose.setCompoundDrawables(null, drawableTopClose, null,
						null);
				h.btnOpen.setCompoundDrawables(null, drawableTopOpen1, null,
						null);
			}
			
			// The name is drawn gray when the bean's thin gateway, looked up in the app database
			// by its thin id, has status 0, and black otherwise.
			if (app.getDb()
					.getThinGatewayByid(Integer.valueOf(mlist.get(position).getThinId()))
					.getStatus() == 0) {
				h.tvDevName.setTextColor(Color.GRAY);
			} else {
				h.tvDevName.setTextColor(Color.BLACK);
			}
			h.tvDevName.setText(mlist.get(position).getDeviceName());
			// Click listeners are replaced on every bind, so the captured position always matches
			// the row currently shown.
			h.btnOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// Command 1 opens the curtain. The value is set to "1" at once so that
					// notifyDataSetChanged swaps the icons without waiting for a device report.
					czs.ctrlDev(mlist.get(position), 1);
					mlist.get(position).setValue("1");
					notifyDataSetChanged();

				}
			});
			h.btnStop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// Stop sends command 2 and leaves the stored value alone, so the icons stay as
					// they were.
					czs.ctrlDev(mlist.get(position), 2);
				}
			});
			h.btnClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// Command 0 closes the curtain. Storing "0" makes the redraw show the closed
					// icon pair.
					czs.ctrlDev(mlist.get(position), 0);
					mlist.get(position).setValue("0");
					notifyDataSetChanged();
				}
			});
		
		// This restores focus once. The matching row first clears lastPosition, then requests
		// focus on button 1, 2 or 3 as given by lastPositionX, then clears lastPositionX. Any
		// other value is only logged.
		if(lastPosition == position)
		{
			lastPosition = -1;
			switch(lastPositionX)
			{
			case 1:
				h.btnOpen.requestFocus();
				Log.w("zxf"+position,"requestopen");
				break;
			case 2:
				h.btnStop.requestFocus();
				Log.w("zxf"+position,"requeststop");
				break;
			case 3:
				h.btnClose.requestFocus();
				Log.w("zxf"+position,"requestclose");
				break;
			default :
				Log.w("zxf"+position,"what the f");
				break;
			}
			lastPositionX = -1;
		}
		Log.w("zxf"+position,"return@"+this.hashCode());
		return convertView;
	}

	@Override
	public void onMessagePush(String message) {
		// The message text is ignored, and each row is drawn again from the shared device list.
		notifyDataSetChanged();
	}

	private class holder {

		Button btnOpen, btnClose, btnStop;
		TextView tvDevName;
		int position;
	}
}
