/*
 * Shows the gateway's alarm-type devices in a list and saves the adapter's alarm selection into
 * the configuration store. onCreate applies a theme and layout from a value read from a file,
 * reads the account, then initView fills the list; onClick saves only when an account is present.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galdaro.gateway.adapter.AlarmDevAdapter;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm_to_server extends Activity implements View.OnClickListener {
	private ListView lv;
	private List<DeviceBean> list;
	private Button btn_scene_learn;
	private Button btn_canel;
	private Button btn_scene_learn_exit;
	private AlarmDevAdapter ats;
	private App app;
	private String data;//服务器帐号
	private Sdcardrw file_data;
	private String themeID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout choice follows the themeID branches of the theme, so the blue layout
		// goes with the blue style; any other value gets the default layout.
		if(themeID==null){
			setContentView(R.layout.activity_alarm_dev);
		}else if(themeID.equals("green")){
			setContentView(R.layout.activity_alarm_dev);
		}else if(themeID.equals("blue")){
			setContentView(R.layout.activity_alarm_dev_blue);
		}else{
			setContentView(R.layout.activity_alarm_dev);
		}
		app=(App) getApplication();
		data=app.getDb().getConfiger("account");
		initView();
	}

	private void initView() {
		btn_scene_learn=(Button) findViewById(R.id.btn_scene_learn);
		btn_canel=(Button) findViewById(R.id.btn_canel);
		btn_scene_learn_exit=(Button) findViewById(R.id.btn_scene_learn_exit);
		btn_canel.setOnClickListener(this);
		btn_scene_learn.setOnClickListener(this);
		btn_scene_learn_exit.setOnClickListener(this);
		lv=(ListView) findViewById(R.id.lv_show);
		// Only devices whose ctrl_id is one of six fixed codes are loaded into the adapter.
		list=app.getDb().getListDev_Sql("select * from device where ctrl_id ='"+"0d"+"' or ctrl_id ='"+"0e"+"' or ctrl_id ='"+"0f"+"' or ctrl_id ='"+"10"+"' or ctrl_id ='"+"18"+"' or ctrl_id ='"+"24"+"'");
		ats=new AlarmDevAdapter(this, list,app);
		lv.setAdapter(ats);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_scene_learn_exit:
			finish();
			break;
		case R.id.btn_scene_learn:
			// An account of null or a single space counts as not logged in: the toast asks the
			// user to log in under the automatic backup settings, and nothing is saved.
			if(data==null||data.equals(" ")){
				Toast.makeText(this, "请在自动备份设置中登录账号", Toast.LENGTH_LONG).show();
				break;
			}
			String str=ats.getAlarmDev();
			try {
				// The adapter's alarm string is wrapped under the key data and stored as
				// AlarmInfo; on a JSONException only a stack trace is printed and no success toast
				// shows.
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("data", str);
				app.getDb().setConfiger("AlarmInfo", jsonObject);
				Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Cancel closes the screen just like exit, without saving.
		case R.id.btn_canel:
			finish();
			break;
		default:
			break;
		}
		
	}
}
