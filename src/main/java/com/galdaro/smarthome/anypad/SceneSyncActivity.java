/*
 * Lists the devices of type 10 through SceneSyncAdaper, bound to the SceneBean passed in the
 * intent extra "scene". The OK button has the adapter apply that scene and then closes the screen.
 * The exit button closes it without applying anything.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.galdaro.gateway.adapter.SceneSyncAdaper;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景同步界面
 * 
 */
public class SceneSyncActivity extends Activity implements View.OnClickListener {

	private App app;
	private ListView lv;
	private SceneSyncAdaper gda;
	private Button btnOK;
	private Sdcardrw file_data;
	private String themeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// The saved theme selects style and layout, with "blue" choosing the blue pair. setTheme
		// must come before super.onCreate to take effect.
		if(themeID==null)
			setTheme(R.style.mystyle);
		else if(themeID.equals("green"))
			setTheme(R.style.mystyle);
		else if(themeID.equals("blue"))
			setTheme(R.style.mystyleBlue);
		super.onCreate(savedInstanceState);
		// 取消title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, otherwise the feature request
		// is rejected.
		if(themeID==null)
			setContentView(R.layout.scene_sync);
		else if(themeID.equals("green"))
			setContentView(R.layout.scene_sync);
		else if(themeID.equals("blue"))
			setContentView(R.layout.scene_sync_blue);
		app = (App) getApplication();
		SceneBean sb = (SceneBean) getIntent().getSerializableExtra("scene");
		lv = (ListView) findViewById(R.id.lv_sync);
		btnOK = (Button) findViewById(R.id.btn_sync_ok);
		findViewById(R.id.btn_sync_exit).setOnClickListener(this);
		List<DeviceBean> list = getScene();
		gda = new SceneSyncAdaper(this, list, app, sb);
		lv.setAdapter(gda);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only btn_sync_ok applies the adapter's scene; any other registered click, here
		// btn_sync_exit, just finishes.
		if (R.id.btn_sync_ok == v.getId()) {
			gda.scene();
			this.finish();
		} else
			this.finish();
	}

	/**
	 * Keeps devices whose type code is exactly 10, in the order of app.getListDevs(), and yields
	 * an empty list when none match.
	 */
	private List<DeviceBean> getScene() {
		List<DeviceBean> ls = new ArrayList<DeviceBean>();
		List<DeviceBean> devs = app.getListDevs();
		for (DeviceBean dev : devs) {
			if (dev.getDevType_Int() == 10)
				ls.add(dev);
		}
		return ls;
	}
}
