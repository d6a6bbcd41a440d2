/*
 * Lays out switch devices two per list row and toggles them on button clicks. Row p shows devices
 * 2p and 2p+1, and init sets count, the number of rows. getView draws each button's open or closed
 * icon from the device value and greys the name when the device's thin gateway has status 0. A
 * click flips the value, sends the new state through the Zigbee control and refreshes the list.
 * Focus listeners record the focused button in X and Y, and the overridden notifyDataSetChanged
 * copies them into lastPositonX/Y so the next getView pass can give that button focus again.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class SwitchAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<DeviceBean> mlist;
	private App app;
	/**
	 * Shared by all buttons; bounds are set before each setCompoundDrawables, which uses the
	 * bounds already on the drawable.
	 */
	private Drawable drawableTopOpen;
	private Drawable drawableTopClose;
	private int count = 0;

	public SwitchAdapter(Context context, List<DeviceBean> ls, App app) {
		mContext = context;
		drawableTopOpen = mContext.getResources().getDrawable(R.drawable.cz_open);
		drawableTopClose = mContext.getResources().getDrawable(R.drawable.cz_close);
		mInflater = LayoutInflater.from(mContext);
		mlist = ls;
		this.app = app;
		init();
	}

	// Each row shows two switches, so the row count is half the device count, rounded up.
	private void init() {
		int dataSize = mlist.size();
		int mod = 0;

		// For example, 5 devices give 5/2 + 1 = 3 rows, 4 give 2 rows, and 1 or 2 give 1 row.
		if (dataSize == 0) {
			count = 0;
		} else if (dataSize > 2) {
			if (dataSize % 2 > 0)
				mod++;
			count = dataSize / 2 + mod;
		} else {
			count = 1;
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the first device of the row.
		return mlist.get(2 * position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows themselves are not selectable; all input goes through the two buttons.
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder holder = null;
		if (convertView != null) {
			holder = (holder) convertView.getTag();
		} else {
			holder = new holder();
			convertView = mInflater.inflate(R.layout.list_view_switch, null);
			holder.btn2 = (Button) convertView.findViewById(R.id.ib_switch1);
			holder.btn3 = (Button) convertView.findViewById(R.id.ib_switch2);
			holder.tvDevName2 = (TextView) convertView.findViewById(R.id.tv_switch_name1);
			holder.tvDevName3 = (TextView) convertView.findViewById(R.id.tv_switch_name2);
			convertView.setTag(holder);
		}
		holder.tvDevName2.setText(mlist.get(2 * position).getDeviceName());
		
		
		// A value of "0" shows the closed icon, and any other value shows the open one.
		if (mlist.get(2*position).getValue().equals("0")) {
			drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
			holder.btn2.setCompoundDrawables(null, drawableTopClose, null, null);
			
		} else {
			drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
			holder.btn2.setCompoundDrawables(null, drawableTopOpen, null, null);
			
		}
		

		// Grey name when the device's thin gateway reports status 0, black otherwise.
		if(app.getDb().getThinGatewayByid(mlist.get(2 * position).getThinId()).getStatus()==0){
			holder.tvDevName2.setTextColor(Color.GRAY);
		}else{
			holder.tvDevName2.setTextColor(Color.BLACK);
		}

		
		// The last row holds a second switch only when the device count is even.
		if (count == (position + 1)) {

			if (mlist.size() % 2 == 0) {
				
				holder.btn3.setVisibility(View.VISIBLE);
				holder.tvDevName3.setVisibility(View.VISIBLE);
				
				holder.tvDevName3.setText(mlist.get(2 * position + 1).getDeviceName());
				
				if (mlist.get(2 * position + 1).getValue().equals("0")) {
					drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
					holder.btn3.setCompoundDrawables(null, drawableTopClose, null, null);
					
				} else {
					drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
					holder.btn3.setCompoundDrawables(null, drawableTopOpen, null, null);
					
				}
				
				if(app.getDb().getThinGatewayByid(mlist.get(2 * position + 1).getThinId()).getStatus()==0){
					holder.tvDevName3.setTextColor(Color.GRAY);
				}else{
					holder.tvDevName3.setTextColor(Color.BLACK);
				}
				
			} else {
				// With 5 devices, the last row (position 2) shows device 4 alone, so the second
				// button and name are hidden.
				holder.btn3.setVisibility(View.GONE);
				holder.tvDevName3.setVisibility(View.GONE);
			}
		} else {
			// Rows before the last always have a device at 2p+1, so the second button is always
			// shown and filled.
			holder.btn3.setVisibility(View.VISIBLE);
			holder.tvDevName3.setVisibility(View.VISIBLE);
			
			holder.tvDevName3.setText(mlist.get(2 * position + 1).getDeviceName());
			
			if (mlist.get(2 * position + 1).getValue().equals("0")) {
				drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
				holder.btn3.setCompoundDrawables(null, drawableTopClose, null, null);
				
			} else {
				drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
				holder.btn3.setCompoundDrawables(null, drawableTopOpen, null, null);
				
			}
			
			if(app.getDb().getThinGatewayByid(mlist.get(2 * position + 1).getThinId()).getStatus()==0){
				holder.tvDevName3.setTextColor(Color.GRAY);
			}else{
				holder.tvDevName3.setTextColor(Color.BLACK);
			}
		}


		holder.btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				app.getMain().updatahandler.sendEmptyMessage(338);

				// "0" flips to "1" and any other value to "0", and ctrlDev receives the matching 1
				// or 0.
				if (mlist.get(2 * position).getValue().equals("0")) {
					mlist.get(2 * position).setValue("1");
					app.getCtrlZigBee().ctrlDev(mlist.get(2 * position),1);
					

				} else {
					mlist.get(2 * position).setValue("0");
					app.getCtrlZigBee().ctrlDev(mlist.get(2 * position),0);
					
				}
				
				// The overridden notifyDataSetChanged replaces these values with X and Y, so the
				// button restored is the one the focus listeners last recorded.
				lastPositonY = position;
				lastPositonX = 2;
				notifyDataSetChanged();
				
				

			}
		});

		holder.btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				app.getMain().updatahandler.sendEmptyMessage(338);

				if (mlist.get(2 * position + 1).getValue().equals("0")) {
					mlist.get(2 * position + 1).setValue("1");
					app.getCtrlZigBee().ctrlDev(mlist.get(2 * position + 1),1);
					
				} else {
					mlist.get(2 * position + 1).setValue("0");
					app.getCtrlZigBee().ctrlDev(mlist.get(2 * position + 1),0);			
				}
				
				lastPositonY = position;
				lastPositonX = 3;
				notifyDataSetChanged();
			}
		});
		
		// Give focus back to the button that had it before the list was refreshed.
		if ((position == lastPositonY) ) {

			// Cleared at once so only this row's redraw moves focus; lastPositonX is cleared after
			// it has been used.
			lastPositonY = -1;
			
			if (lastPositonX == 2) {
				holder.btn2.requestFocus();
			} else if (lastPositonX == 3) {
				holder.btn3.requestFocus();
			} 
			lastPositonX = -1;
		}

		
		
		
		holder.btn2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Losing focus clears both, so X and Y stay -1 while no button in the list has
				// focus.
				if (arg1) {
					X = 2;
					Y = position;
				} else {
					Y = -1;
					X = -1;
				}

			}
		});
		holder.btn3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					X = 3;
					Y = position;
				} else {
					Y = -1;
					X = -1;
				}

			}
		});
	
		return convertView;
	}

	/**
	 * Recomputes count before the refresh, since getView indexes mlist from the row count.
	 */
	public void setData(List<DeviceBean> ls) {
		this.mlist = ls;
		this.init();
		notifyDataSetChanged();
	}

	private class holder {
		Button btn2;
		Button btn3;
		
		TextView tvDevName2;
		TextView tvDevName3;	
	}
	
	/**
	 * Pending focus target for the next redraw: the row is in Y, and X is 2 for the first button
	 * or 3 for the second; -1 means none.
	 */
	public int lastPositonX = -1;
	public int lastPositonY = -1;
	/**
	 * Button and row that currently have focus, kept by the focus listeners.
	 */
	public int X = -1;
	public int Y = -1;

	@Override
	public void notifyDataSetChanged() {
		// Copies the tracked focus into the pending target before the rows are redrawn.
		lastPositonY = Y;
		lastPositonX = X;
		super.notifyDataSetChanged();
	}

}
