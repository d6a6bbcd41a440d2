/*
 * Lets the user add named appliance control actions. onCreate applies the theme stored on the SD
 * card and loads existing actions from the gateway database into an ActionAdapter list. The add
 * button inserts a new jd_action row, then reloads the list and hands it to the adapter. Clicks
 * and touch-ups also send message 0x152 to the main activity's updatahandler.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galdaro.gateway.adapter.ActionAdapter;
import com.galdaro.gateway.bean.JDActionBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.List;

public class AddActionActivity extends Activity implements View.OnClickListener{
	private EditText etAbName;
	private List<JDActionBean> ls;
	private ListView lv;
	private App app;
	private Sdcardrw file_data;
	private String themeID;
	private InputMethodManager imm;
	private ActionAdapter aa;
	private GatewayDbService gds = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be set before super.onCreate to take effect. Null or "green" picks
		// mystyle, and "blue" picks mystyleBlue.
		file_data=new Sdcardrw();
		file_data.init(this);
		 themeID=file_data.readSDFile("Mythemefile");
		 if(themeID==null){
			 setTheme(R.style.mystyle);
		 }else if(themeID.equals("green")){
			 setTheme(R.style.mystyle);
		 }else if(themeID.equals("blue")){
			 setTheme(R.style.mystyleBlue);
		 }
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and the layout follows the same
		// theme choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题
		if(themeID==null){
        	setContentView(R.layout.action_add);
        }else if(themeID.equals("green")){
        	setContentView(R.layout.action_add);
        }else if(themeID.equals("blue")){
        	setContentView(R.layout.action_add_blue);
        }
		app = (App) this.getApplication(); // 获取全局类.
		gds = app.getDb(); // 获取数据库服务层.
		imm = (InputMethodManager)this.getSystemService(this.INPUT_METHOD_SERVICE);
		etAbName = (EditText) findViewById(R.id.et_ab_name);
		// 添加家电控制方案.
		findViewById(R.id.btn_add_ab_).setOnClickListener(this);
		// 退出添加家电控制方案界面.
		findViewById(R.id.btn_ab_exit).setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lv_show);
		getActionStr();
		aa = new ActionAdapter(this, app, ls);
		lv.setAdapter(aa);
	}
	/**
	 * 从数据库读取家电控制方案列表
	 */
	private void getActionStr() {
		ls = gds.getJbs();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press outside the text field hides the soft keyboard when a focused view with a window
		// token exists.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null){
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		 if(event.getAction()==MotionEvent.ACTION_UP){
		    	app.getMain().updatahandler.sendEmptyMessage(0x152);
		    } 
		return super.onTouchEvent(event);
	}
	@Override
	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(0x152);
		switch (v.getId()) {		
		// 退出添加家电控制方案界面.
		case R.id.btn_ab_exit:
			finish();
			break;
		// 添加家电控制方案.
		case R.id.btn_add_ab_:
			final String name = etAbName.getText().toString();
			// Empty names are rejected with a message. The field is cleared before the duplicate
			// check, so a rejected duplicate also disappears from the field.
			if ("".equals(name) || name == null) {
				ShowMsg.show(app, R.string.ctrl_action_name);
				break;
			}
			etAbName.setText("");
			if(vaActionName(name)){
				// 增加名字之前，先检验是否与已有的控制方案重名.
				ShowMsg.show(app,R.string.ctrl_action_name_have);
				break;
			}
			// Single quotes are doubled for the SQL literal, so it's is sent as 'it''s' and stored
			// as it's.
			gds.execSql("insert into jd_action(action_name)values('" + name.replace("'", "''")
					+ "')");
			getActionStr();
			aa.handlerData(ls);

			break;
		}
	}
	/**
	 * Returns true when any jd_action row already has exactly this name, using the same quote
	 * doubling as the insert.
	 */
	private boolean vaActionName(String name) {
		List<String> ls = gds
				.getJdActions("select * from jd_action where action_name='"
						+ name.replace("'", "''") + "'");
		return ls.size() > 0;
	}
}
