/*
 * Fragment with two tabs over one ListView. The scenes tab has add and learn buttons, and the
 * groups tab shows custom groups read from the ganged table. isScene holds the active tab.
 * onResume reads scenes and builds both adapters only while the scenes tab is active. The tab
 * clicks swap the adapter and highlight the chosen tab by theme. A mode button toggles the scene
 * send mode between unicast and broadcast, stored as JSON under the configuration key modeScene.
 * Every click and finger-up touch sends message 338 to the main screen's updatahandler.
 */
package com.galdaro.smarthome.anypad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.adapter.GangedManager_Adapter;
import com.galdaro.gateway.adapter.SceneAdapter;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageScene extends Fragment implements OnClickListener,
		OnTouchListener {

	private App app;
	ImageButton ibAddScene;
	private Button add_scene;// 增加场景
	private Button learn_scene;

	private Button mode_scene;

	private TextView scene_tv_ganged;// 组显示
	private TextView scene_tv_scene;
	/**
	 * Loaded once in onCreateView; onResume builds gm_adapter from this list without reading the
	 * ganged table again.
	 */
	private List<GangedBean> gangedList;
	private GangedManager_Adapter gm_adapter;
	private LinearLayout content_of_linear;
	List<SceneBean> ls;
	private SceneAdapter sa;
	ListView lvScene;
	/**
	 * True while the scenes tab is shown. It starts true, so the first resume creates both sa and
	 * gm_adapter before either tab can be tapped.
	 */
	private boolean isScene = true;

	private Sdcardrw file_data;

	private String themeID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			v = inflater.inflate(R.layout.manage_scene, container, false);
		} else {
			if (themeID.equals("green")) {
				v = inflater.inflate(R.layout.manage_scene, container, false);
			}
			if (themeID.equals("blue")) {
				v = inflater.inflate(R.layout.manage_scene_blue, container,
						false);
			}
		}
		app = (App) getActivity().getApplication();
		// This App list is replaced by a fresh database read in onResume while isScene is true.
		ls = app.getListScenes();
		gangedList = getAllGanged();

		initView(v);
		return v;
	}

	private android.view.View v;

	public void onResume() {
		super.onResume();
		if (isScene) {
			ls = app.getDb().getListScene();
			sa = new SceneAdapter(getActivity(), ls, app);
			// 生成动态数组，并且转载数据
			gm_adapter = new GangedManager_Adapter(getActivity(), gangedList,
					app);
			// Only the scene adapter is attached here; gm_adapter waits until the groups tab is
			// tapped.
			lvScene.setAdapter(sa);
		}
	}

	private void initView(View v) {
		lvScene = (ListView) v.findViewById(R.id.lv_show);
		scene_tv_scene = (TextView) v.findViewById(R.id.ganged_tv_scene);
		scene_tv_ganged = (TextView) v.findViewById(R.id.ganged_tv_ganged);
		scene_tv_scene.setOnClickListener(this);
		scene_tv_ganged.setOnClickListener(this);
		v.findViewById(R.id.ib_scene_manage_back).setOnClickListener(this);
		add_scene = (Button) v.findViewById(R.id.ib_add_scene);
		learn_scene = (Button) v.findViewById(R.id.btn_learn_scene);
		mode_scene = (Button) v.findViewById(R.id.btn_mode_scene);
		content_of_linear = (LinearLayout) v
				.findViewById(R.id.content_of_linear);
		add_scene.setOnClickListener(this);
		learn_scene.setOnClickListener(this);
		mode_scene.setOnClickListener(this);
		lvScene.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});
		content_of_linear.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					app.getMain().updatahandler.sendEmptyMessage(338);
				}
				return false;
			}
		});

		// 根据数据库显示广播模式
		app.getDb().CreatConfiger("modeScene");
		String mode_Scene = app.getDb().getConfiger("modeScene");

		// A single-space value is treated as no mode stored yet, so unicast is saved as
		// {"modeScene_state":"unicast"} and used. Any other value is parsed as that JSON and its
		// modeScene_state is read.
		if (mode_Scene.equals(" ")) {

			/* 第一次进来设置单播模式 */
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject();

				jsonObject.put("modeScene_state", "unicast");
				app.getDb().setConfiger("modeScene", jsonObject);
				mode_Scene = "unicast";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(mode_Scene);

				mode_Scene = jsonObject.getString("modeScene_state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// If the JSON cannot be parsed, mode_Scene still holds the raw text, matches neither
		// branch and leaves the button text from the layout.
		if (mode_Scene.equals("unicast")) {
			mode_scene.setText("单播模式");
		} else if (mode_Scene.equals("broadcast")) {
			mode_scene.setText("广播模式");
		}

	}

	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		case R.id.ib_scene_manage_back:
			// 返回按钮的事件处理
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.ganged_tv_scene:
			// The scenes tab brings back the add and learn buttons and reattaches the last scene
			// adapter built in onResume.
			isScene = true;
			add_scene.setVisibility(View.VISIBLE);
			learn_scene.setVisibility(View.VISIBLE);
			lvScene.setAdapter(sa);
			if (themeID == null) {
				scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
			} else {
				if (themeID.equals("green")) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				}
				if (themeID.equals("blue")) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm_blue);
				}
			}
			scene_tv_ganged.setBackgroundResource(R.color.transparent);
			break;
		case R.id.ganged_tv_ganged:
			// Add and learn are hidden while groups are shown, and the groups tab gets the theme
			// highlight while the scenes tab turns transparent.
			isScene = false;
			add_scene.setVisibility(View.INVISIBLE);
			learn_scene.setVisibility(View.INVISIBLE);
			lvScene.setAdapter(gm_adapter);
			scene_tv_scene.setBackgroundResource(R.color.transparent);
			if (themeID == null) {
				scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
			} else {
				if (themeID.equals("green")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				}
				if (themeID.equals("blue")) {
					scene_tv_ganged
							.setBackgroundResource(R.drawable.top_rm_blue);
				}
			}

			break;

		case R.id.btn_mode_scene:// 广播模式按钮的处理
			// Reads the stored mode again rather than the button text, then writes the opposite.
			// For example, a stored "unicast" becomes {"modeScene_state":"broadcast"} and the
			// label switches to broadcast. A value that is neither writes nothing and leaves the
			// label alone.
			String modeSceneString= app.getDb().getConfiger("modeScene");
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(modeSceneString);

				modeSceneString = jsonObject.getString("modeScene_state");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (modeSceneString.equals("unicast")) {
				
				
					try {
						jsonObject = new JSONObject();
						jsonObject.put("modeScene_state", "broadcast");
						app.getDb().setConfiger("modeScene", jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					mode_scene.setText("广播模式");
				}else if(modeSceneString.equals("broadcast")) {
					
						try {
							jsonObject = new JSONObject();
							jsonObject.put("modeScene_state", "unicast");
							app.getDb().setConfiger("modeScene", jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						mode_scene.setText("单播模式");
				
				}
				break;

		case R.id.btn_learn_scene:
			Intent intent = new Intent(getActivity(), SceneLearnActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_up_in);
			break;
		case R.id.ib_add_scene:
			// 添加场景按钮的处理
			Intent i = new Intent(getActivity(), SceneAddActivity.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.slide_up_in,
					R.anim.slide_up_in);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取所有的自定义组信息
	 */
	private List<GangedBean> getAllGanged() {
		// The empty list is replaced at once; the result is whatever getGanagedByDeviceId returns
		// for the query.
		List<GangedBean> gangedList = new ArrayList<GangedBean>();
		gangedList = app.getDb().getGanagedByDeviceId("select * from ganged");
		return gangedList;

	}

	/**
	 * Same rule as the view listeners: message 338 on finger-up, and false so the touched view
	 * still handles the event.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			app.getMain().updatahandler.sendEmptyMessage(338);
		}
		return false;
	}
}
