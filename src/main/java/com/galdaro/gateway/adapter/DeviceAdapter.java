/*
 * Binds a list of DeviceBean rows to on/off and dimmable device views, and turns taps, arrow
 * presses and seek-bar drags into ZigBee commands. getView picks a layout from theme and focus
 * settings read from files and sets icons from each bean's value. It also attaches listeners that
 * update the bean, send the command and call notifyDataSetChanged to redraw. Key-navigation focus
 * is carried between redraws in the shared fields lastPosition, lastPositionX, X and Y:
 * notifyDataSetChanged copies Y and X into the first two, and getView uses them to give focus back
 * to a row. Seek-bar sends are throttled through one shared Timer and the idle flag.
 */
package com.galdaro.gateway.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private List<DeviceBean> mlist;
	private String themeID, FocuseID;
	private Sdcardrw file_data;	
	private App app;
	/**
	 * Shared by all rows: it is false only while a seek bar is being dragged, and the delayed send
	 * tasks check it before sending.
	 */
	public boolean idle = true;
	/**
	 * Only one pending seek-bar send exists at a time across the whole list, because each new one
	 * cancels the previous one.
	 */
	private TimerTask task = null;
	private TimerTask onofftask = null;
	/**
	 * A daemon timer, so its thread does not keep the process alive; it runs the delayed seek-bar
	 * sends off the UI thread.
	 */
	private final Timer timer = new Timer(true);
	/**
	 * Last brightness value sent or about to be sent; it is shared by all rows, so it belongs to
	 * whichever row was touched last.
	 */
	private int value=0,backvalue=0;
	private CtrlZigbeeService zigbeeService=null;
	/**
	 * Row that should get focus on the next getView pass, or -1 for none; lastPositionX names the
	 * control in that row (1 left arrow, 2 right arrow, -1 the switch).
	 */
	public int lastPosition = -1;
	public int lastPositionX = -1;
	/**
	 * X and Y hold the control and row to restore; notifyDataSetChanged copies them into
	 * lastPositionX and lastPosition, and every focus loss below resets both to -1.
	 */
	public int X = -1;
	public int Y = -1;
	public DeviceAdapter(Context context, List<DeviceBean> ls,App app) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mlist = ls;
		this.app = app;
		zigbeeService=new CtrlZigbeeServiceImpl(app);
	}
	@Override
	public int getCount() {
		// A null list counts as empty.
		return mlist != null ? mlist.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return mlist.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder h = null;
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			// The theme and focus settings are re-read only when a new row view is inflated, and
			// they stay in the shared fields for rows bound later; null means no saved setting and
			// gives the default layout.
			file_data = new Sdcardrw();
			file_data.init(mContext);
			themeID = file_data.readSDFile("Mythemefile");
			FocuseID = file_data.readSDFile("MyFocusefile");
			if(themeID==null){
				if(FocuseID==null){
						convertView = mInflater.inflate(R.layout.adapter_dev, null);
				}else if(FocuseID.equals("close")){
						convertView = mInflater.inflate(R.layout.adapter_dev, null);
				}else if(FocuseID.equals("open")){
						convertView = mInflater.inflate(R.layout.adapter_dev_focuse,null);
						}
			}else if(themeID.equals("green")){
				if(FocuseID==null){
					convertView = mInflater.inflate(R.layout.adapter_dev, null);
				}else if(FocuseID.equals("close")){
					convertView = mInflater.inflate(R.layout.adapter_dev, null);
				}else if(FocuseID.equals("open")){
					convertView = mInflater.inflate(R.layout.adapter_dev_focuse,null);
				}
			}else if(themeID.equals("blue")){
				if(FocuseID==null){
					convertView = mInflater.inflate(R.layout.adapter_dev_blue,null);
				}else if(FocuseID.equals("close")){
					convertView = mInflater.inflate(R.layout.adapter_dev_blue,null);
				}else if(FocuseID.equals("open")){
					convertView = mInflater.inflate(R.layout.adapter_dev_blue_focuse,null);
				}
			}
			
			h.btnDevCtrl = (ImageButton) convertView.findViewById(R.id.ib_dev_adapter_open);
			h.tvDevName = (TextView) convertView.findViewById(R.id.tv_dev_name);
			h.img3=(ImageView) convertView.findViewById(R.id.iv_dev_);
			h.left=(ImageView) convertView.findViewById(R.id.iv_dev_adapter1);
			h.right=(ImageView) convertView.findViewById(R.id.iv_dev_adapter2);
			convertView.setTag(h);
		}
		// The seek bar is looked up on every bind, not only when the row is inflated.
		h.sb = (SeekBar) convertView.findViewById(R.id.sb_dev_adapter_value);  
		if(FocuseID==null){
			h.btnDevCtrl.setFocusable(false);
			h.img3.setFocusable(false);
			h.left.setFocusable(false);
			h.right.setFocusable(false);
			h.sb.setFocusable(false);
		}else if(FocuseID.equals("close")){
			h.btnDevCtrl.setFocusable(false);
			h.img3.setFocusable(false);
			h.left.setFocusable(false);
			h.right.setFocusable(false);
			h.sb.setFocusable(false);
		}else if(FocuseID.equals("open")){
			h.btnDevCtrl.setFocusable(true);
			h.img3.setFocusable(false);
			h.left.setFocusable(true);
			h.right.setFocusable(true);
			h.sb.setFocusable(false);
			h.left.setBackgroundResource(R.drawable.catalog_list_selector);  
			h.right.setBackgroundResource(R.drawable.catalog_list_selector);
		}
		// 显示
		if (mlist.size() != 0) {
			// 类型 11 和 64 为可调亮度设备，显示滑动条
			if (mlist.get(position).getDevType_Int() == 11 || mlist.get(position).getDevType_Int()==64) {
				// Clearing the old listener first stops setProgress from firing the listener left
				// on this recycled view by its previous row, which would change that row's bean
				// and schedule a send.
				h.sb.setOnSeekBarChangeListener(null);
				// Nonzero values below 50 are drawn at 50, so a stored "30" shows as 50, while "0"
				// stays 0 and "120" stays 120; the stored value itself is unchanged.
				h.sb.setProgress(Integer.valueOf(mlist.get(position).getValue())>0
						&&Integer.valueOf(mlist.get(position).getValue())<50?50:Integer.valueOf(mlist.get(position).getValue())); 
				h.sb.setVisibility(View.VISIBLE);
				h.img3.setVisibility(View.GONE);
				h.left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						lastPosition = position;
						lastPositionX = 1;
						value=Integer.valueOf(mlist.get(position).getValue());
						value=value-10;
						if(value<20){
							value=20;
						}
						app.getCtrlZigBee().value(mlist.get(position), value);
						mlist.get(position).setValue(value+"");
						// notifyDataSetChanged overwrites lastPosition and lastPositionX with Y
						// and X, so the values set in this handler last only until that call.
						notifyDataSetChanged();
					}
				});
				h.right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						lastPosition = position;
						lastPositionX = 2;
						value=Integer.valueOf(mlist.get(position).getValue());
						value=value+10;
						if(value>255){
							value=255;
						}
						app.getCtrlZigBee().value(mlist.get(position), value);
						mlist.get(position).setValue(value+"");
						notifyDataSetChanged();
					}
				});
				// Once this row has been bound with the marker, the marker is cleared so later
				// passes do not act on it again.
				if (lastPosition == position) {
					switch (lastPositionX) {
					case 1:
						
						break;

					default:
						break;
					}
					lastPosition = -1;
					lastPositionX = -1;
				}
				// Gaining focus records the row; losing focus on any of these three controls
				// clears X and Y, so the next redraw matches no row.
				h.btnDevCtrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View arg0, boolean arg1) {
						if (arg1) {
							lastPosition = position;
						}else{
							Y=-1;
							X=-1;
						}
					}
					
				});
				h.left.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							lastPosition = position;
							lastPositionX = 1;
						}else{
							Y=-1;
							X=-1;
						}
					}
				});
				h.right.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							lastPosition = position;
							lastPositionX = 2;
						}else{
							Y=-1;
							X=-1;
						}
					}
				});		
			}else{
				h.sb.setVisibility(View.GONE);
				h.img3.setVisibility(View.VISIBLE);
			}
			// The name turns gray when the device's thin gateway, looked up by the bean's thin id,
			// has status 0; that id string must parse as an integer.
			if(app.getDb().getThinGatewayByid(Integer.valueOf(mlist.get(position).getThinId())).getStatus()==0){
				h.tvDevName.setTextColor(Color.GRAY);
			}else{
				h.tvDevName.setTextColor(Color.BLACK);
			}
			h.tvDevName.setText(mlist.get(position).getDeviceName());//设置文本
			// Only the value "0" counts as off and shows the close icon; any other value,
			// including a brightness, shows the open icon.
			if (mlist.get(position).getValue()
					.equals("0")) {
				if(themeID==null){
					h.btnDevCtrl.setBackgroundResource(R.drawable.close);
				}else if(themeID.equals("green")){
					h.btnDevCtrl.setBackgroundResource(R.drawable.close);
				}else if(themeID.equals("blue")){
					h.btnDevCtrl.setBackgroundResource(R.drawable.close_blue);
				}
			} else {
				if(themeID==null){
					h.btnDevCtrl.setBackgroundResource(R.drawable.open);
				}else if(themeID.equals("green")){
					h.btnDevCtrl.setBackgroundResource(R.drawable.open);
				}else if(themeID.equals("blue")){
					h.btnDevCtrl.setBackgroundResource(R.drawable.open_blue);
				}
			}
		}
		// 开关控制
		h.btnDevCtrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				String st=mlist.get(position).getValue();
				// "0" switches the device on with "1"; anything else, such as a brightness of 120,
				// switches it off to "0".
				if (mlist.get(position).getValue().equals("0")) {
					st="1";
					mlist.get(position).setValue(st);
					zigbeeService.ctrlDev(mlist.get(position),1);
					notifyDataSetChanged();
				} else {
					st="0";
					mlist.get(position).setValue(st);
					zigbeeService.ctrlDev(mlist.get(position),0);
					notifyDataSetChanged();
				}
				// Setting idle stops any pending seek-bar task from sending; the handler posts a
				// redraw.
				idle = true;
				handler.sendEmptyMessage(0);
			}
		});
		
		h.sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				idle = true;
				// The final position is sent directly (0 below 20), and idle = true cancels the effect
				// of any delayed task still queued.
				value = seekBar.getProgress();
				// For example, releasing at 15 sends 0, and releasing at 80 sends 80.
				if (value < 20) {
					value = 0;
				}
				app.getCtrlZigBee().value(mlist.get(position),value);				
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
				value = arg0.getProgress();
				backvalue = value;
				// While idle is false, the delayed tasks in onProgressChanged are allowed to send.
				idle = false;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress below 20 resets value to 0 before the comparison, so dropping from 30
				// to 15 gives |15-0| = 15 and schedules a send of 0, while a later 5 gives 5 and
				// sends nothing.
				if (progress < 20){
					value = 0;
				}
				// The bean follows every step, but a command is scheduled only when progress has
				// moved at least 10 from value; with value 50, 55 sends nothing and 61 sets value
				// to 61 and schedules it.
				mlist.get(position).setValue(progress+"");
				if (Math.abs(progress - value) >= 10) {
					value = progress;
					if (progress < 20) {
						value = 0;
					}
					if (task != null) {
						task.cancel();
						task = null;
					}
					// The task runs on the timer thread 100 ms later and reads the shared value at
					// that moment; once the touch has ended, idle is true and the task sends
					// nothing, since onStopTrackingTouch sends the final value itself.
					task = new TimerTask() {

						@Override
						public void run() {
							if (!idle) {
								app.getCtrlZigBee().value(mlist.get(position),value);
							}
						}
					};
					timer.schedule(task, 100);
				}
			}
		});
		// A pending marker with no arrow control (lastPositionX -1) puts focus back on this row's
		// switch, then the row marker is cleared.
		if(lastPosition == position){
			if(lastPositionX == -1){  
				h.btnDevCtrl.requestFocus();
				lastPosition = -1;
			}
			
		}
		return convertView;
	}

	private class holder {
		TextView tvDevName;
		ImageButton btnDevCtrl;
		ImageView img3,left,right;
		SeekBar sb;
	}


	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			notifyDataSetChanged();
		}
	};

	@Override
	public void notifyDataSetChanged() {
		// Copying Y and X here makes each redraw restore focus to that row and control in getView;
		// when both are -1, no row matches.
		lastPosition = Y;
		lastPositionX = X;
		super.notifyDataSetChanged();
	}
}
