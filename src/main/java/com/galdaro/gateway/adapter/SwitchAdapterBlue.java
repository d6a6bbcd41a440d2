/*
 * Lays out a list of switch devices two to a row. Each device gets a blue open or closed icon, and
 * its name turns gray when its gateway reports status 0. init works out the row count, and setData
 * runs it again when the list changes. getView maps row n to list indices 2n and 2n+1 and hides
 * the right slot on a final odd row. Pressing a button flips the device's value between "0" and
 * "1", sends the new state through the app's ZigBee control and redraws. X and Y follow the
 * focused button, and notifyDataSetChanged copies them into lastPositonX and lastPositonY so the
 * redraw can give focus back to that button.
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

public class SwitchAdapterBlue extends BaseAdapter {
	/***
	 * 数据源
	 */
	private List<DeviceBean> mlist;
	/***
	 * 加载布局
	 */
	private LayoutInflater mInflater;
	/***
	 * 上下文
	 */
	private Context mContext;
	/***
	 * 数据条数
	 */
	private int count = 0;
	
	/**
	 * Every row's buttons share these two drawables. getView resets their bounds before each use
	 * because setCompoundDrawables draws a drawable at the bounds it already holds.
	 */
	private Drawable drawableTopOpen;
	private Drawable drawableTopClose;
	
	private App app;
	
	public SwitchAdapterBlue(Context mContext,List<DeviceBean> list,App app) {
		super();
		this.mContext=mContext;
		drawableTopOpen = mContext.getResources().getDrawable(R.drawable.open_blue);	
		drawableTopClose = mContext.getResources().getDrawable(R.drawable.close_blue);	
		this.mInflater=LayoutInflater.from(mContext);
		this.mlist=list;
		this.app = app;
		init();
	}
	// 每行显示两个开关
	private void init(){
			// Rows needed at two devices per row: 0 for an empty list, 1 for one or two devices,
			// otherwise size/2 rounded up. For example, 5 devices give 5/2=2 plus 1 for the odd
			// one, so 3 rows, and 4 devices give 2 rows.
			int mcount=0;
			int size=mlist.size();
			if(size==0){
				count = 0;
			}else if(size>2){
				if(size%2>=1){
					mcount=1;
				}
				count=(size/2)+mcount;
			}else{
				count=1;
			}
	}
		@Override
		public int getCount() {			
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns only the left device of the row, at index position*2.
			return mlist.get(position*2);
		}
		@Override
		public boolean isEnabled(int position) {
			// The rows themselves cannot be selected; input goes to the two buttons in each row.
			return false;
		}		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row (Y) and slot (X: 2 for the left button, 3 for the right) whose button should get
		 * focus back on the next redraw; -1 means none.
		 */
		public int lastPositonX=-1;
		public int lastPositonY=-1;//list的位置
		
		/**
		 * Row and slot of the button that has focus right now, kept current by the focus
		 * listeners; -1 when no button has focus.
		 */
		public int X=-1;
		public int Y=-1;
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			holder mHolder;
			// A recycled row already carries its holder as its tag, so the findViewById lookups
			// run only when a row is first inflated.
			if(convertView!=null){
				mHolder = (holder) convertView.getTag();
			}else{
				mHolder = new holder();
				convertView = mInflater.inflate(R.layout.list_view_switch_blue,null);
				mHolder.btn2=(Button)convertView.findViewById(R.id.ib_switch1);
				mHolder.btn3=(Button)convertView.findViewById(R.id.ib_switch2);
				mHolder.tvDevName2=(TextView)convertView.findViewById(R.id.tv_switch_name1);
				mHolder.tvDevName3=(TextView)convertView.findViewById(R.id.tv_switch_name2);
				convertView.setTag(mHolder);
			}		
			mHolder.tvDevName2.setText(mlist.get(position*2).getDeviceName());
			// A value of "0" shows the closed icon; any other value shows the open icon.
			if(mlist.get(position*2).getValue().equals("0")){
				drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
				mHolder.btn2.setCompoundDrawables(null, drawableTopClose, null, null);
			}else{
				drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
				mHolder.btn2.setCompoundDrawables(null, drawableTopOpen, null, null);
			}
			// Looks up the device's thin gateway by its id; status 0 grays the name, and any other
			// status draws it black.
			if(app.getDb().getThinGatewayByid(Integer.valueOf(mlist.get(position*2).getThinId())).getStatus() == 0){//离线的话
				mHolder.tvDevName2.setTextColor(Color.GRAY);
			}else{
				mHolder.tvDevName2.setTextColor(Color.BLACK);
			}
			// On the last row the right slot exists only when the list size is even. With 5
			// devices, row 2 holds index 4 alone and the right slot is hidden; with 4 devices, row
			// 1 holds indices 2 and 3. Both branches set visibility because a recycled view may
			// have been hidden before.
			if(count==position+1){//最后一条数据
				if(mlist.size()%2==0){
					mHolder.btn3.setVisibility(View.VISIBLE);
					mHolder.tvDevName3.setVisibility(View.VISIBLE);
					mHolder.tvDevName3.setText(mlist.get(position*2+1).getDeviceName());
					if(mlist.get(position*2+1).getValue().equals("0")){
						drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
						mHolder.btn3.setCompoundDrawables(null, drawableTopClose, null, null);
					}else{
						drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
						mHolder.btn3.setCompoundDrawables(null, drawableTopOpen, null, null);
					}
					if(app.getDb().getThinGatewayByid(Integer.valueOf(mlist.get(position*2+1).getThinId())).getStatus() == 0){//离线的话
						mHolder.tvDevName3.setTextColor(Color.GRAY);
					}else{
						mHolder.tvDevName3.setTextColor(Color.BLACK);
					}
				}else{
					mHolder.btn3.setVisibility(View.GONE);
					mHolder.tvDevName3.setVisibility(View.GONE);
				}
			}else{
				mHolder.btn3.setVisibility(View.VISIBLE);
				mHolder.tvDevName3.setVisibility(View.VISIBLE);
				mHolder.tvDevName3.setText(mlist.get(position*2+1).getDeviceName());
				if(mlist.get(position*2+1).getValue().equals("0")){
					drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());
					mHolder.btn3.setCompoundDrawables(null, drawableTopClose, null, null);
				}else{
					drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());
					mHolder.btn3.setCompoundDrawables(null, drawableTopOpen, null, null);
				}
				if(app.getDb().getThinGatewayByid(Integer.valueOf(mlist.get(position*2+1).getThinId())).getStatus() == 0){//离线的话
					mHolder.tvDevName3.setTextColor(Color.GRAY);
				}else{
					mHolder.tvDevName3.setTextColor(Color.BLACK);
				}
			}
			// The listeners are set again on each bind so the captured position matches the row
			// this view now shows.
			mHolder.btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					// Changes the value stored in the list bean first so the redraw shows the new
					// icon, then sends 1 for on or 0 for off.
					if(mlist.get(position*2).getValue().equals("0")){
						mlist.get(position*2).setValue("1");
						app.getCtrlZigBee().ctrlDev(mlist.get(position*2), 1);				
					}else{
						mlist.get(position*2).setValue("0");
						app.getCtrlZigBee().ctrlDev(mlist.get(position*2), 0);
					}
					// notifyDataSetChanged below replaces these with the current X and Y.
					lastPositonY=position;
					lastPositonX=2;
					notifyDataSetChanged();
				}
			});
			
			mHolder.btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.getMain().updatahandler.sendEmptyMessage(338);
					if(mlist.get(position*2+1).getValue().equals("0")){
						mlist.get(position*2+1).setValue("1");
						app.getCtrlZigBee().ctrlDev(mlist.get(position*2+1), 1);				
					}else{
						mlist.get(position*2+1).setValue("0");
						app.getCtrlZigBee().ctrlDev(mlist.get(position*2+1), 0);
					}
					lastPositonY=position;
					lastPositonX=3;
					notifyDataSetChanged();
				}
			});

			// Focus is given back only once: the saved row is cleared here, so later binds of the
			// same row leave focus alone.
			if(position==lastPositonY){
				lastPositonY=-1;
				if(lastPositonX==2){
					mHolder.btn2.requestFocus();
				}else if(lastPositonX==3){
					mHolder.btn3.requestFocus();
				}
				lastPositonX=-1;
			}

			// 焦点监听器
			mHolder.btn2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					// Gaining focus records this button's slot and row; losing it clears both, so
					// X and Y describe only the button focused now.
					if (arg1) {
						X = 2;
						Y = position;
					} else {
						Y = -1;
						X = -1;
					}
				}
			});
			mHolder.btn3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
		 * The row count is worked out again before redrawing, because getCount returns the cached
		 * count and not the list size.
		 */
		public void setData(List<DeviceBean> list){
			this.mlist=list;
			init();
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			// Saves the focused button before the list rebinds its rows, so getView can request
			// focus on it again.
			lastPositonY=Y;
			lastPositonX=X;
			super.notifyDataSetChanged();
		}

		/**
		 * btn2 and tvDevName2 form the left slot of a row; btn3 and tvDevName3 form the right
		 * slot.
		 */
		private class holder{
			Button btn2;
			Button btn3;
			TextView tvDevName2;
			TextView tvDevName3;
		}
}
