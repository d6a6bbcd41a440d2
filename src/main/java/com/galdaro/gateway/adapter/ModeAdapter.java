/*
 * Lists scene records. Each row shows the scene name and an on/off icon on its control button.
 * When the alarm is enabled, the row also shows the open and close times and the repeat dates. The
 * theme and focus files are read once in the constructor, and together they pick one of four row
 * layouts. Pressing the control button toggles the scene through CtrlZigbeeService, but only when
 * the app's state for that scene is "ready". A long press opens SceneAddActivity for editing,
 * except for scene id 1.
 */
package com.galdaro.gateway.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.CustomToast;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.zigbee.service.CtrlZigbeeService;
import com.galdaro.gateway.zigbee.service.impl.CtrlZigbeeServiceImpl;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;
import com.galdaro.smarthome.anypad.SceneAddActivity;

import java.io.Serializable;
import java.util.List;

public class ModeAdapter extends BaseAdapter {

	private List<SceneBean> mlist;
	private Context mContext;
	private LayoutInflater mInflater;
	private App app;
	private CtrlZigbeeService czs = null;
	/**
	 * Both drawables are shared by every row and loaded once in the constructor. Their bounds are
	 * set again before each use.
	 */
	private Drawable drawableTopOpen,drawableTopClose;
	private Sdcardrw file_data;
	private String themeID,FocuseID;

	public ModeAdapter(Context context, List<SceneBean> ls, App app) {
		super();
		this.app = app;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mlist = ls;
		czs = new CtrlZigbeeServiceImpl(app);
		file_data = new Sdcardrw();
		file_data.init(mContext);
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		drawableTopOpen =mContext.getResources().getDrawable(R.drawable.c_03);  
		drawableTopClose =mContext.getResources().getDrawable(R.drawable.c_03_02);  
	}

	public int getCount() {
		return mlist.size();
	}

	public Object getItem(int position) {
		return mlist.get(position);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(final int position, View view, ViewGroup arg2) {

		// A fresh holder and row are built on every call instead of reusing the recycled view.
		// Null and "green" themes share the default layouts, "blue" has its own, and focus "open"
		// picks the focus variant of the theme's layout.
		holder h = new holder();
	
		if (themeID == null){
			if (FocuseID == null){
	    		 view = mInflater.inflate(R.layout.adapter_scene, null);
	    	 }else if (FocuseID.equals("close")){
	    		 view = mInflater.inflate(R.layout.adapter_scene, null);
	    	 }else if (FocuseID.equals("open")){
	    		 view = mInflater.inflate(R.layout.adapter_scene_focuse, null);
	    	 }
		} else if (themeID.equals("green")) {
			if (FocuseID == null){
	    		 view = mInflater.inflate(R.layout.adapter_scene, null);
	    	 }else if (FocuseID.equals("close")){
	    		 view = mInflater.inflate(R.layout.adapter_scene, null);
	    	 }else if (FocuseID.equals("open")){
	    		 view = mInflater.inflate(R.layout.adapter_scene_focuse, null);
	    	 }
		}else if (themeID.equals("blue")) {
			if (FocuseID == null){
	    		 view = mInflater.inflate(R.layout.adapter_scene_blue, null);
	    	 }else if (FocuseID.equals("close")){
	    		 view = mInflater.inflate(R.layout.adapter_scene_blue, null);
	    	 }else if (FocuseID.equals("open")){
	    		 view = mInflater.inflate(R.layout.adapter_scene_blue_focuse, null);
	    	 }
		}

		h.btnSceneCtrl = (Button) view.findViewById(R.id.ib_dev_adapter_open);
		h.tvSceneName = (TextView) view.findViewById(R.id.tv_scene_name);
		h.tvComeTime = (TextView) view.findViewById(R.id.tv_scene_come_time);
		h.tvOutTime = (TextView) view.findViewById(R.id.tv_scene_out_time);
		h.repeatDate = (TextView) view.findViewById(R.id.tv_scene_repeat_date);
		h.l = (LinearLayout) view.findViewById(R.id.ll_scene_);
		view.setTag(h);

		
		// A time of 0 or less shows only the label, with no date after it.
		long comeTime = mlist.get(position).getComeTime();
		long outTime = mlist.get(position).getOutTime();
		// A disabled alarm hides the whole block of times and dates, so those text views are not
		// filled.
		if (!mlist.get(position).getAlarmEnable()) {
			h.l.setVisibility(View.GONE);
		} else {
			if (comeTime > 0) {
				h.tvComeTime.setText("开启情景："+ DateUtil.getDate(comeTime));
			} else
				h.tvComeTime.setText("开启情景：");

			if (outTime > 0)
				h.tvOutTime.setText("关闭情景："+ DateUtil.getDate(outTime));
			else
				h.tvOutTime.setText("关闭情景：");
			h.repeatDate.setText("重复日期："+mlist.get(position).getDates());
			h.l.setVisibility(View.VISIBLE);
		}

		view.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {

				// Scene id 1 can only be shown, never edited. A long press on it gives only a
				// toast.
				if (mlist.get(position).getScene_id()==1) {
					Toast.makeText(mContext, "对不起，你不能编辑此场景！", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(mContext,SceneAddActivity.class);
					intent.putExtra("scene", (Serializable) mlist.get(position));
					mContext.startActivity(intent);
					((Activity) mContext).overridePendingTransition(
							R.anim.slide_up_in, R.anim.slide_up_in);
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		h.tvSceneName.setText(mlist.get(position).getSceneName());

		// setCompoundDrawables draws using the drawable's current bounds, so the bounds are set to
		// the intrinsic minimum size first. Without this the icon could be drawn with empty
		// bounds.
		if (mlist.get(position).isSate()) {
			drawableTopOpen.setBounds(0, 0, drawableTopOpen.getMinimumWidth(), drawableTopOpen.getMinimumHeight());  
			h.btnSceneCtrl.setCompoundDrawables(null, drawableTopOpen, null, null);
		} else {
			drawableTopClose.setBounds(0, 0, drawableTopClose.getMinimumWidth(), drawableTopClose.getMinimumHeight());  
			h.btnSceneCtrl.setCompoundDrawables(null, drawableTopClose, null, null);
		}

		h.btnSceneCtrl.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggles only when the scene's state, keyed by its id as a string, is "ready". A
				// missing state does nothing. The value sent is 0 when the scene is on and 1 when
				// it is off. A handled press is consumed so the click listener below does not send
				// it again; other events are left to the button.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					  if(app.getSceneState() == null || app.getSceneState().get(mlist.get(position).getScene_id()+"") == null ) return false;
						if ( app.getSceneState().get(mlist.get(position).getScene_id()+"").equals("ready") ) {
							if ( mlist.get(position).isSate()) {
								czs.ctrlScene(mlist.get(position), 0);
							} else {
								czs.ctrlScene(mlist.get(position), 1);
							}
						}else{
							CustomToast.showToast(mContext, "场景正在执行,请稍候！",1000);
						}
						return true;
				}
				return false;
			}
		});
		
		
		// Runs the same toggle as the touch listener. It is reached only when a click is performed
		// without that listener consuming ACTION_DOWN, for example by a programmatic performClick.
		h.btnSceneCtrl.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(app.getSceneState() == null || app.getSceneState().get(mlist.get(position).getScene_id()+"") == null ) return;
			if ( app.getSceneState().get(mlist.get(position).getScene_id()+"").equals("ready") ) {
				if ( mlist.get(position).isSate()) {
					czs.ctrlScene(mlist.get(position), 0);
				} else {
					czs.ctrlScene(mlist.get(position), 1);
				}
			}else{
				CustomToast.showToast(mContext, "场景正在执行,请稍候！",1000);
			 }
			}
		});
		
		// Sends message 338 to the main handler when any touch on the row is released. It returns
		// false, so the row's long-press handling still receives the events.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		return view;
	}

	private class holder {

		private TextView tvSceneName, tvComeTime, tvOutTime;

		private Button btnSceneCtrl;

		private TextView repeatDate;
		
		private LinearLayout l;
		
	}
}
