/*
 * Lets the user learn a new scene from two lists: rooms through SceneLearnAdaper, and devices of
 * type 10 through SceneSyncAdaper, which starts out bound to the first stored scene. The learn
 * button checks the typed name and builds a hex scene code one step past the last stored scene's
 * id. It hands that code to the room adapter, stores the scene in the app database, then has the
 * sync adapter apply it with the room the room adapter picked. Each touch-up and each click sends
 * message 338 to the main screen's handler.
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

import com.galdaro.gateway.adapter.SceneLearnAdaper;
import com.galdaro.gateway.adapter.SceneSyncAdaper;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.RoomBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 场景学习界面
 * 
 */
public class SceneLearnActivity extends Activity implements View.OnClickListener {

	private App app;
	private SceneLearnAdaper sla;
	private SceneSyncAdaper gda;
	private Sdcardrw file_data;
	private String themeID;
	private EditText etSceneName;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(this);
		// The saved theme picks both style and layout: null and "green" use the default pair, and
		// "blue" selects the blue ones.
		themeID = file_data.readSDFile("Mythemefile");
		// setTheme has to run before super.onCreate and setContentView so the style reaches the
		// inflated views.
		if (themeID == null)
			setTheme(R.style.mystyle);
		else if (themeID.equals("green"))
			setTheme(R.style.mystyle);
		else if (themeID.equals("blue"))
			setTheme(R.style.mystyleBlue);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (themeID == null)
			setContentView(R.layout.scene_learn);
		else if (themeID.equals("green"))
			setContentView(R.layout.scene_learn);
		else if (themeID.equals("blue"))
			setContentView(R.layout.scene_learn_blue);
		app = (App) getApplication();
		ListView lv = (ListView) findViewById(R.id.lv_show);
		List<RoomBean> list = app.getListRooms();
		sla = new SceneLearnAdaper(this, list, app);
		lv.setAdapter(sla);
		imm = (InputMethodManager) this
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		etSceneName = (EditText) findViewById(R.id.et_learn_scene_name);
		findViewById(R.id.btn_scene_learn).setOnClickListener(this);
		findViewById(R.id.btn_scene_learn_exit).setOnClickListener(this);
		findViewById(R.id.btn_canel).setOnClickListener(this);
		ListView lv1 = (ListView) findViewById(R.id.lv_sc);
		List<DeviceBean> list1 = getScene();
		// With no stored scene yet, a blank scene stands in until one is learned.
		List<SceneBean> scenes = app.getListScenes();
		gda = new SceneSyncAdaper(this, list1, app, scenes.isEmpty() ? new SceneBean() : scenes.get(0));
		lv1.setAdapter(gda);
	}

	/**
	 * Collects each device whose type code is exactly 10, in the order of app.getListDevs().
	 * Returns an empty list when none match.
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

	/**
	 * 点击手机屏幕任何位置让键盘消失的关键
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach this handler, so tapping empty space
		// hides the soft keyboard from the focused view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if(event.getAction()==MotionEvent.ACTION_UP)
		{
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.btn_scene_learn_exit:
		case R.id.btn_canel:
			finish();
			break;
		case R.id.btn_scene_learn:
			int msg;
			String name = etSceneName.getText().toString();
			// An empty name is refused first, then a name already used by a stored scene; only
			// after both checks is a scene created.
			if ("".equals(name))
				msg = R.string.name_null;
			else if (!isHasScene(name)) {
				// The code must be built before addScene, because proScene reads the id of the
				// last stored scene.
				String info = proScene();
				sla.scene(info);
				SceneBean scene = new SceneBean();
				scene.setSceneName(name);
				scene.setSceneInfo(info);
				app.getDb().addScene(scene);
				
				// Giving the adapter the new scene and the chosen room before scene() makes it act
				// on these rather than on the scene it was built with.
				gda.setScene(scene);
				gda.setRoomByScene(sla.getRoom());
				gda.scene();
				
				msg = R.string.lear_ok;
				
				// A fresh map marks every scene in app.getListScenes() as "ready" and replaces the
				// app's previous scene-state map.
				HashMap<String, String> scenemap = new HashMap<String, String>();
				for (SceneBean sb : app.getListScenes()) {
					scenemap.put(sb.getScene_id()+"", "ready");
				}
				app.setSceneState(scenemap);
				
			} else
				msg = R.string.scene_has;
			ShowMsg.show(app, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Compares against every stored scene name with exact, case-sensitive equality and stops at
	 * the first match.
	 */
	private boolean isHasScene(String name) {
		boolean falg = false;
		List<SceneBean> sbs = app.getListScenes();
		for (SceneBean sb : sbs) {
			if (sb.getSceneName().equals(name)) {
				falg = true;
				break;
			}
		}
		return falg;
	}

	/**
	 * Uses the last stored scene's id, or 100 when none exist, adds 20 and converts to hex before
	 * StringUtil.formatStr. With no scenes: 100 + 20 = 120, which is hex "78".
	 */
	private String proScene() {
		int size = app.getListScenes().size();
		int id =100;
		if (size > 0) {
			id = app.getListScenes().get(size - 1).getScene_id();
		}
		String str = Integer.toHexString((id+20));// 每添加一个场景，id加20
		return StringUtil.formatStr(str);
	}
}
