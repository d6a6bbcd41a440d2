/*
 * Shows one tab page that lists either scenes or ganged groups in a single ListView, with two
 * header TextViews switching between them. onCreateView reads two flag strings from Sdcardrw to
 * pick the layout and tab backgrounds, fills the scene list from the App cache or the database and
 * the ganged list from the database, and builds one adapter per list. onStart and onMessagePush
 * refill both lists in place and notify both adapters, so whichever one is attached redraws.
 * setMenuVisibility hides or shows the root view.
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.adapter.GangedModeAdapter;
import com.galdaro.gateway.adapter.ModeAdapter;
import com.galdaro.gateway.bean.GangedBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景分组模式标签页
 */
public class FragmentOfScene extends MyActivity implements View.OnClickListener {
	private App app;
	private TextView scene_tv_scene;
	private TextView scene_tv_ganged;
	/**
	 * True while the scene adapter is attached to lvMode and false while the ganged adapter is;
	 * onClick keeps it in step with setAdapter.
	 */
	private boolean isScene = true;
	private GangedModeAdapter gangedMode;
	private ModeAdapter sceneMode;
	private ListView lvMode;


	private List<GangedBean> gangedList = new ArrayList<GangedBean>();
	private List<SceneBean> sceneList = new ArrayList<SceneBean>();
	/**
	 * Root view kept across onCreateView calls, so a view from an earlier call can be detached
	 * from its old parent before a new one is inflated.
	 */
	private View v = null;
	/**
	 * Flags read from the files "Mythemefile" and "MyFocusefile"; each may be null, and only the
	 * literals compared below change the layout or the tab backgrounds.
	 */
	private String themeID, FocuseID;
	private Sdcardrw file_data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}

		file_data = new Sdcardrw();
		file_data.init(getActivity().getApplicationContext());

		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");

		// Layout choice: a null or "green" theme uses fragment_scene and "blue" uses
		// fragment_scene_blue; a focus flag of "open" switches to the _focuse variant, while null
		// or "close" keeps the plain one. For example, theme "blue" with focus "open" inflates
		// fragment_scene_blue_focuse.
		if (themeID == null) {
			if (FocuseID == null) {
				v = inflater.inflate(R.layout.fragment_scene, container, false);
			} else if (FocuseID.equals("close")) {
				v = inflater.inflate(R.layout.fragment_scene, container, false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_scene_focuse, container, false);
			}

		} else if (themeID.equals("green")) {
			if (FocuseID == null) {

				v = inflater.inflate(R.layout.fragment_scene, container, false);
			} else if (FocuseID.equals("close")) {

				v = inflater.inflate(R.layout.fragment_scene, container, false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_scene_focuse, container, false);
			}
		} else if (themeID.equals("blue")) {
			if (FocuseID == null) {

				v = inflater.inflate(R.layout.fragment_scene_blue, container, false);
			} else if (FocuseID.equals("close")) {

				v = inflater.inflate(R.layout.fragment_scene_blue, container, false);
			} else if (FocuseID.equals("open")) {
				v = inflater.inflate(R.layout.fragment_scene_blue_focuse, container, false);
			}
		}

		// Every layout variant chosen above must contain lv_show, scene_tv_scene and
		// scene_tv_ganged, because they are looked up the same way whichever layout was inflated.
		lvMode = (ListView) v.findViewById(R.id.lv_show);
		lvMode.setItemsCanFocus(true);
		scene_tv_scene = (TextView) v.findViewById(R.id.scene_tv_scene);
		scene_tv_ganged = (TextView) v.findViewById(R.id.scene_tv_ganged);
		scene_tv_scene.setOnClickListener(this);
		scene_tv_ganged.setOnClickListener(this);

		app = (App) getActivity().getApplication();

		// The scene list cached on App is preferred; the database is queried only when that cache
		// is null.
		List<SceneBean> slist = app.getListScenes();

		if (slist == null) {
			slist = app.getDb().getListScene();
		}

		sceneList.addAll(slist);
		List<GangedBean> glist = getAllGanged();

		// gangedList is replaced by the list from the database before gangedMode is built, so the
		// adapter gets this same list object that onStart and onMessagePush later clear and
		// refill.
		gangedList = glist;

		isScene = true;
		sceneMode = new ModeAdapter(getActivity(), sceneList, app);
		gangedMode = new GangedModeAdapter(getActivity(), gangedList, app);
		lvMode.setOnScrollListener(null);
		lvMode.setAdapter(sceneMode);
		// On every finger lift over the list, message 338 is sent to the main activity's
		// updatahandler.
		lvMode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					app.getMain().updatahandler
							.sendEmptyMessage(338);
				}
				// Returning false leaves the touch unconsumed, so the ListView still scrolls and
				// handles item clicks.
				return false;
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		// Clears and refills the existing list objects instead of assigning new ones, which keeps
		// the lists held by both adapters current before notifyDataSetChanged. The null checks
		// skip adapters that do not exist yet.
		sceneList.clear();
		List<SceneBean> slist = app.getListScenes();
		if (slist == null) {
			slist = app.getDb().getListScene();
		}
		sceneList.addAll(slist);
		gangedList.clear();
		gangedList.addAll(getAllGanged());
		if (sceneMode != null)
			sceneMode.notifyDataSetChanged();
		if (gangedMode != null)
			gangedMode.notifyDataSetChanged();
		super.onStart();
	}

	/**
	 * @Title: getAllGanged
	 * @Description: 获取所有分组
	 * @return List<GangedBean>
	 */
	private List<GangedBean> getAllGanged() {
		List<GangedBean> glist = new ArrayList<GangedBean>();
		// Ganged groups always come straight from the database through this raw query; the empty
		// list made on the line above is discarded.
		glist = app.getDb().getGanagedByDeviceId("select * from ganged");
		return glist;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Scene tab: attaches the scene adapter, clears the ganged tab, then marks the scene tab
		// with top_rm (top_rm_blue for the blue theme). With focus "open", both tabs get
		// catalog_list_selector instead, except under the null or green theme, where the scene tab
		// still gets top_rm.
		case R.id.scene_tv_scene:
			isScene = true;
			lvMode.setAdapter(sceneMode);
			scene_tv_ganged.setBackgroundResource(R.color.transparent);
			if (themeID == null) {
				if (FocuseID == null) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("close")) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("open")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				}

			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("close")) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("open")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm);
				}
			}else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm_blue);
				} else if (FocuseID.equals("close")) {
					scene_tv_scene.setBackgroundResource(R.drawable.top_rm_blue);
				} else if (FocuseID.equals("open")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_scene.setBackgroundResource(R.drawable.catalog_list_selector);
				}
			}
			break;
		// Mirror of the scene case: the ganged tab takes the highlight, the scene tab goes
		// transparent, and focus "open" sets catalog_list_selector on the scene tab, and on both
		// tabs when the theme is blue.
		case R.id.scene_tv_ganged:
			isScene = false;
			lvMode.setAdapter(gangedMode);
			scene_tv_scene.setBackgroundResource(R.color.transparent);
			if (themeID == null) {
				if (FocuseID == null) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("close")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("open")) {
					scene_tv_scene.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("close")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				} else if (FocuseID.equals("open")) {
					scene_tv_scene.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm);
				}
			}else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm_blue);
				} else if (FocuseID.equals("close")) {
					scene_tv_ganged.setBackgroundResource(R.drawable.top_rm_blue);
				} else if (FocuseID.equals("open")) {
					scene_tv_scene.setBackgroundResource(R.drawable.catalog_list_selector);
					scene_tv_ganged.setBackgroundResource(R.drawable.catalog_list_selector);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Runs the same in-place refresh as onStart, so pushed messages update the displayed list
	 * whatever the message content, status or id.
	 */
	@Override
	public void onMessagePush(String message, int statACK, int messageID) {
		sceneList.clear();
		List<SceneBean> slist = app.getListScenes();
		if (slist == null) {
			slist = app.getDb().getListScene();
		}
		sceneList.addAll(slist);
		gangedList.clear();
		gangedList.addAll(getAllGanged());
		if (sceneMode != null)
			sceneMode.notifyDataSetChanged();
		if (gangedMode != null)
			gangedMode.notifyDataSetChanged();

	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);

		if (getView() != null) {
			// getView() is null before onCreateView, hence the check; when visible is false the
			// root becomes GONE, so it takes no layout space.
			getView().setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

}
