/*
 * Shows a remote-control panel for media devices: one tab per device taken from the app's device
 * list, and below it a button layout chosen by the device's type code and by the theme and focus
 * settings read from storage. Each tab change reloads that device's actions from the database,
 * inflates the matching layout into llVedio, binds its buttons, enables only the buttons that have
 * a stored action, and puts each action's order string into that button's tag. A click reads the
 * tag and, if findIR found the device's address, sends it through the app's ZigBee controller. The
 * fields jd, abs, adr and thin_id hold the selected device's state and are rewritten on every tab
 * change. When the matched device has thin id 0, a timer repeats the address lookup after 20
 * seconds.
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galdaro.gateway.bean.ActionBean;
import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.JDBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener so that the buttons of all four layouts report to the single onClick
 * below, which tells them apart by view id.
 */
public class FragmentVedio extends Fragment implements View.OnClickListener {
	private LinearLayout llVedio;
	private App app;
	/**
	 * Media devices shown as tabs, in the same order as the radio buttons, so a tab's position in
	 * the group is also its index here.
	 */
	private List<JDBean> ls;
	private RadioGroup rg;
	/**
	 * Actions of the selected device, in index_id order, reloaded on each tab change and read by
	 * the tvAction, dvdAction, musicAction and jdhAction methods.
	 */
	private List<ActionBean> abs;
	private JDBean jd;
	/**
	 * Address of the selected device, set by findIR; while it is null or empty, onClick sends
	 * nothing.
	 */
	private String adr;
	private Button btnChucang;
	private ImageButton btnVoiceReduce;
	private ImageButton btnVoiceAdd;
	private Button btnReturn;
	private Button btnStop;
	Button btnSyQ;
	ImageButton ibLeft, ibRight, ibUp, ibDown;
	private ImageButton btnVideo, btnTVMute;
	ImageButton btnMusic, btnMusicMute, btnMUp, btnMDown, btnSuspend,
			btnMusicPaly, btnMusicPrevious, btnMusicNext, btnSwitch,
			ibBackPlayer, ibShendao, ibNext, ibPause, ibPu, ibExit, ibBack;
	Button ibMenu;
	Button btnSure;
	private Button btnNext;
	private Button btnDvdMute;
	private Button btnBack;
	private Button btnPaly;
	private Button btnDvdSwitch;
	/**
	 * Position of the checked tab, written by the change listener in getRG.
	 */
	int index = 0;
	/**
	 * Thin id of the selected device, copied from the matching DeviceBean by findIR; -1 until a
	 * match is found.
	 */
	private int thin_id = -1;
	/**
	 * Theme name read from storage; null and "green" pick the default layouts and "blue" picks the
	 * blue ones.
	 */
	private String themeID;
	private Sdcardrw file_data;
	/**
	 * Focus setting read from storage; null and "close" pick the plain layouts and "open" picks
	 * the focus variants.
	 */
	private String FocuseID;
	/**
	 * Root view kept in a field so that onCreateView can detach a view left from an earlier call
	 * before building a new one.
	 */
	private View v = null;
	Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0,
			btnShareUp, btnShareDown, btnShareLeft, btnShareRight,
			btnShareMenu;
	/**
	 * Created on the thread that constructs the fragment, so message 2 sent from the Timer thread
	 * is handled there; it repeats findIR for whichever device is selected when the message
	 * arrives.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				findIR(jd.getJdDevice_id());
			}

		}
	};
	/**
	 * Pending retry of findIR and the Timer that runs it; setTime and onStop cancel both before
	 * replacing or leaving, so at most one retry is pending.
	 */
	TimerTask task = null;
	Timer t = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view reused from an earlier creation may still be attached to its old parent, so it is
		// removed from that parent first.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null) {
				parent.removeView(v);
			}
		}
		// Theme and focus are read on each creation, so a change to either setting takes effect
		// the next time this view is built.
		file_data = new Sdcardrw();
		file_data.init(getActivity());
		themeID = file_data.readSDFile("Mythemefile");
		FocuseID = file_data.readSDFile("MyFocusefile");
		// Only null, "green" and "blue" are handled here, and null and "green" inflate the same
		// layout.
		if (themeID == null) {
			v = inflater.inflate(R.layout.fragment_video, container, false);
		} else if (themeID.equals("green")) {
			v = inflater.inflate(R.layout.fragment_video, container, false);
		} else if (themeID.equals("blue")) {
			v = inflater.inflate(R.layout.fragment_video_blue, container, false);
		}
		llVedio = (LinearLayout) v.findViewById(R.id.ll_vedio);
		app = (App) getActivity().getApplication();
		// getJD fills ls, and getRG below builds its tabs from that list, so this call must come
		// first.
		getJD();// 获取多媒体列表

		getRG(v);
		if (ls.size() > 0) {// 设备有影音项
			// getRG has already installed its change listener, so checking this button also runs
			// that listener for the first device before the lines below set the same state.
			RadioButton radioButton = (RadioButton) rg.getChildAt(0);
			radioButton.setChecked(true);
			jd = ls.get(0);
			abs = app.getDb().getListAbs(
					"select * from action where jd_id=" + jd.getJd_id()
							+ " order by index_id ");
			showView(jd.getDevType_Int(), v);
			findIR(jd.getJdDevice_id());
			// Finger-up on the panel sends message 338 to the main screen's handler; returning
			// false leaves the event unconsumed, so it still goes on to the view's own handling.
			llVedio.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						app.getMain().updatahandler.sendEmptyMessage(338);
					}
					return false;
				}
			});
		} else
			// 没有多媒体设备
			v = inflater.inflate(R.layout.no_data, container, false);

		return v;
	}

	/**
	 * Adds one radio button per device in ls, styled for the current theme and focus setting, and
	 * installs the listener that switches the panel to the chosen device.
	 */
	private void getRG(View v) {// 根据多媒体列表设置上部导航
		rg = (RadioGroup) v.findViewById(R.id.rg_room);
		for (int i = 0; i < ls.size(); i++) {
			RadioButton radioButton = new RadioButton(getActivity());
			radioButton.setPadding(15, 3, 15, 10);
			radioButton.setText(ls.get(i).getJdName());
			radioButton.setTextSize(20);
			// The id equals the index in ls, so the listener can map checkedId straight to a
			// device: checking the third tab gives checkedId 2 and selects ls.get(2).
			radioButton.setId(i);
			radioButton.setButtonDrawable(getResources().getDrawable(
					R.color.transparent));

			// Background choice mirrors the layout choice: null and "close" share the plain tab
			// drawable, "open" uses the focus drawable, and the blue theme has its own pair.
			if (themeID == null) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
				} else if (FocuseID.equals("open")) {
					radioButton
							.setBackgroundResource(R.drawable.top_foucs_focuse);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs);
				} else if (FocuseID.equals("open")) {
					radioButton
							.setBackgroundResource(R.drawable.top_foucs_focuse);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
				} else if (FocuseID.equals("close")) {
					radioButton.setBackgroundResource(R.drawable.top_foucs_blue);
				} else if (FocuseID.equals("open")) {
					radioButton
							.setBackgroundResource(R.drawable.top_foucs_blue_focuse);
				}
			}
			rg.addView(radioButton);

		}
		// On each tab change, the listener reloads the device's actions, rebuilds the button panel
		// and looks up the device address again, in that order, because showView needs abs and
		// onClick needs adr.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				index = checkedId;
				jd = ls.get(checkedId);
				// The old action list is emptied before the query result replaces it.
				if (abs != null) {
					abs.clear();
				}
				abs = app.getDb().getListAbs(
						"select * from action where jd_id=" + jd.getJd_id()
								+ " order by index_id ");
				showView(jd.getDevType_Int(), v);
				findIR(jd.getJdDevice_id());
			}

		});
	}

	/**
	 * Binds the digit keys, arrow keys, menu, mute and power buttons shared by the TV and set-top
	 * layouts, and routes their clicks to onClick. The shared action methods read these fields, so
	 * this must run before tvAction or jdhAction.
	 */
	private void shareBtn(View v) {
		btn0 = (Button) v.findViewById(R.id.btn_0);
		btn1 = (Button) v.findViewById(R.id.btn_1);
		btn2 = (Button) v.findViewById(R.id.btn_2);
		btn3 = (Button) v.findViewById(R.id.btn_3);
		btn4 = (Button) v.findViewById(R.id.btn_4);
		btn5 = (Button) v.findViewById(R.id.btn_5);
		btn6 = (Button) v.findViewById(R.id.btn_6);
		btn7 = (Button) v.findViewById(R.id.btn_7);
		btn8 = (Button) v.findViewById(R.id.btn_8);
		btn9 = (Button) v.findViewById(R.id.btn_9);
		// In these layouts, ibLeft and ibRight are the views with the two volume ids, while
		// musicView binds the same fields to ib_left and ib_right; the field's meaning depends on
		// which layout was bound last.
		ibLeft = (ImageButton) v.findViewById(R.id.tv_voice_add_btn);
		ibRight = (ImageButton) v.findViewById(R.id.tv_voice_reduce_btn);
		ibUp = (ImageButton) v.findViewById(R.id.btn_pd);
		ibDown = (ImageButton) v.findViewById(R.id.btn_pd_1);

		// ibMenu is the view with id btn_sure, which is why onClick reads ibMenu's tag for that
		// id.
		ibMenu = (Button) v.findViewById(R.id.btn_sure);
		btnTVMute = (ImageButton) v.findViewById(R.id.btn_tv_mute);
		btnShareDown = (Button) v.findViewById(R.id.btn_down_);
		btnShareLeft = (Button) v.findViewById(R.id.btn_left);
		btnShareMenu = (Button) v.findViewById(R.id.btn_menu);
		btnShareRight = (Button) v.findViewById(R.id.btn_right);
		btnShareUp = (Button) v.findViewById(R.id.btn_up_);
		btnSwitch = (ImageButton) v.findViewById(R.id.btn_switch);

		btn0.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		ibLeft.setOnClickListener(this);
		ibRight.setOnClickListener(this);
		ibUp.setOnClickListener(this);
		ibDown.setOnClickListener(this);

		ibMenu.setOnClickListener(this);
		btnTVMute.setOnClickListener(this);
		btnShareDown.setOnClickListener(this);
		btnShareLeft.setOnClickListener(this);
		btnShareMenu.setOnClickListener(this);
		btnShareRight.setOnClickListener(this);
		btnShareUp.setOnClickListener(this);
		btnSwitch.setOnClickListener(this);
	}

	/**
	 * Binds the set-top box's own playback buttons and then the shared buttons through shareBtn,
	 * so jdhAction finds every field it uses already set.
	 */
	private void jdhView(View v) {
		ibShendao = (ImageButton) v.findViewById(R.id.ib_shendao);
		ibPause = (ImageButton) v.findViewById(R.id.ib_pause);
		ibPu = (ImageButton) v.findViewById(R.id.ib_pu);
		ibExit = (ImageButton) v.findViewById(R.id.ib_exit);
		ibNext = (ImageButton) v.findViewById(R.id.ib_next);
		ibBack = (ImageButton) v.findViewById(R.id.btn_music_back);
		ibShendao.setOnClickListener(this);
		ibPause.setOnClickListener(this);
		ibPu.setOnClickListener(this);
		ibExit.setOnClickListener(this);
		ibNext.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		shareBtn(v);
	}

	/**
	 * Disables every set-top button, including the shared ones, so that only buttons with a stored
	 * action become clickable after jdhAction.
	 */
	private void initJdh() {
		ibShendao.setEnabled(false);
		ibPause.setEnabled(false);
		ibPu.setEnabled(false);
		ibExit.setEnabled(false);
		ibNext.setEnabled(false);
		ibBack.setEnabled(false);
		shareBtnEnabled();
	}

	/**
	 * Maps each action's jdTypeId, from 0 to 27, to one set-top button, enabling it and storing
	 * the action's order in its tag. For example, jdTypeId 16 enables btn2, so pressing 2 later
	 * sends that order. Ids outside 0 to 27 are ignored, and if two actions share an id, the later
	 * one in index_id order sets the tag.
	 */
	private void jdhAction() {
		initJdh();
		for (ActionBean ab : abs) {
			switch (ab.getJdTypeId()) {
			case 0:
				btnSwitch.setEnabled(true);
				btnSwitch.setTag(ab.getOrder());
				break;
			case 1:// 左
				ibLeft.setEnabled(true);
				ibLeft.setTag(ab.getOrder());
				break;
			case 2:// 右
				ibRight.setEnabled(true);
				ibRight.setTag(ab.getOrder());
				break;
			case 3:
				ibUp.setEnabled(true);
				ibUp.setTag(ab.getOrder());
				break;
			case 4:
				ibDown.setEnabled(true);
				ibDown.setTag(ab.getOrder());
				break;
			case 5:
				btnTVMute.setEnabled(true);
				btnTVMute.setTag(ab.getOrder());
				break;
			case 6:
				btnShareMenu.setEnabled(true);
				btnShareMenu.setTag(ab.getOrder());
				break;
			case 7:
				ibBack.setEnabled(true);
				ibBack.setTag(ab.getOrder());
				break;
			case 8:
				ibPause.setEnabled(true);
				ibPause.setTag(ab.getOrder());
				break;
			case 9:
				ibMenu.setEnabled(true);
				ibMenu.setTag(ab.getOrder());
				break;
			case 10:
				btnShareUp.setEnabled(true);
				btnShareUp.setTag(ab.getOrder());
				break;
			case 11:
				btnShareDown.setEnabled(true);
				btnShareDown.setTag(ab.getOrder());
				break;
			case 12:
				btnShareLeft.setEnabled(true);
				btnShareLeft.setTag(ab.getOrder());
				break;
			case 13:
				btnShareRight.setEnabled(true);
				btnShareRight.setTag(ab.getOrder());
				break;
			case 14:
				ibExit.setEnabled(true);
				ibExit.setTag(ab.getOrder());
				break;
			case 15:
				// For digits, the tag is set before enabling, but both happen before any click can
				// be handled, so the order has no effect.
				btn1.setTag(ab.getOrder());
				btn1.setEnabled(true);
				break;
			case 16:
				btn2.setTag(ab.getOrder());
				btn2.setEnabled(true);
				break;
			case 17:
				btn3.setTag(ab.getOrder());
				btn3.setEnabled(true);
				break;
			case 18:
				btn4.setTag(ab.getOrder());
				btn4.setEnabled(true);
				break;
			case 19:
				btn5.setTag(ab.getOrder());
				btn5.setEnabled(true);
				break;
			case 20:
				btn6.setTag(ab.getOrder());
				btn6.setEnabled(true);
				break;
			case 21:
				btn7.setTag(ab.getOrder());
				btn7.setEnabled(true);
				break;
			case 22:
				btn8.setTag(ab.getOrder());
				btn8.setEnabled(true);
				break;
			case 23:
				btn9.setTag(ab.getOrder());
				btn9.setEnabled(true);
				break;
			case 24:
				btn0.setTag(ab.getOrder());
				btn0.setEnabled(true);
				break;
			case 25:
				ibShendao.setEnabled(true);
				ibShendao.setTag(ab.getOrder());
				break;
			case 26:
				ibPu.setEnabled(true);
				ibPu.setTag(ab.getOrder());
				break;
			case 27:
				ibNext.setEnabled(true);
				ibNext.setTag(ab.getOrder());
				break;
			}
		}
	}

	/**
	 * Same scheme as jdhAction but with the music layout's numbering; the same jdTypeId means a
	 * different button per device type, for example 1 is play here but the left arrow for a
	 * set-top box.
	 */
	private void musicAction() {// 设备分配
		initMusic();
		for (ActionBean ab : abs) {
			switch (ab.getJdTypeId()) {
			case 0:
				btnSwitch.setEnabled(true);
				btnSwitch.setTag(ab.getOrder());
				break;
			case 1:// 播放
				btnMusicPaly.setEnabled(true);
				btnMusicPaly.setTag(ab.getOrder());
				break;
			case 2:
				btnSure.setEnabled(true);
				btnSure.setTag(ab.getOrder());
				break;
			case 3:
				btnMusicPrevious.setEnabled(true);
				btnMusicPrevious.setTag(ab.getOrder());
				break;
			case 4:
				btnMusicNext.setEnabled(true);
				btnMusicNext.setTag(ab.getOrder());
				break;
			case 5:
				btnVoiceAdd.setEnabled(true);
				btnVoiceAdd.setTag(ab.getOrder());
				break;
			case 6:
				btnVoiceReduce.setEnabled(true);
				btnVoiceReduce.setTag(ab.getOrder());
				break;
			case 7:
				btnMusicMute.setEnabled(true);
				btnMusicMute.setTag(ab.getOrder());
				break;
			case 8:
				ibBack.setEnabled(true);
				ibBack.setTag(ab.getOrder());
				break;
			case 9:// 暂停
				btnSuspend.setEnabled(true);
				btnSuspend.setTag(ab.getOrder());
				break;
			case 10:// 上曲
				btnMUp.setEnabled(true);
				btnMUp.setTag(ab.getOrder());
				break;
			case 11:// 下曲
				btnMDown.setEnabled(true);
				btnMDown.setTag(ab.getOrder());
				break;
			case 12:// 快退
				ibLeft.setEnabled(true);
				ibLeft.setTag(ab.getOrder());
				break;
			case 13:// 快进
				ibRight.setEnabled(true);
				ibRight.setTag(ab.getOrder());
				break;
			case 14:
				btnMusic.setEnabled(true);
				btnMusic.setTag(ab.getOrder());
				break;
			}
		}
	}

	/**
	 * Resets all fifteen music buttons to disabled. A disabled view gets no click, so a tag left
	 * from an earlier device is never sent.
	 */
	private void initMusic() {

		btnVoiceAdd.setEnabled(false);
		btnMusicPrevious.setEnabled(false);
		btnMusicPaly.setEnabled(false);
		btnMusicNext.setEnabled(false);
		btnVoiceReduce.setEnabled(false);
		btnSure.setEnabled(false);
		btnSwitch.setEnabled(false);
		btnMusicMute.setEnabled(false);
		ibBack.setEnabled(false);
		btnSuspend.setEnabled(false);
		btnMUp.setEnabled(false);
		btnMDown.setEnabled(false);
		ibLeft.setEnabled(false);
		ibRight.setEnabled(false);
		btnMusic.setEnabled(false);
	}

	/**
	 * Binds the music layout's buttons from the newly inflated view. ibLeft, ibRight, ibBack and
	 * btnSwitch are shared fields, so this rebinding replaces whatever an earlier layout set.
	 */
	private void musicView(View v) {// 添加音频页面
		btnVoiceAdd = (ImageButton) v.findViewById(R.id.btn_music_add_voice);
		btnMusicPrevious = (ImageButton) v
				.findViewById(R.id.btn_music_previous);
		btnMusicPaly = (ImageButton) v.findViewById(R.id.btn_music_play);
		btnMusicNext = (ImageButton) v.findViewById(R.id.btn_music_next);
		btnVoiceReduce = (ImageButton) v
				.findViewById(R.id.btn_music_reduce_voice);
		btnSure = (Button) v.findViewById(R.id.btn_music_menu);
		btnMusicMute = (ImageButton) v.findViewById(R.id.btn_music_no_voice);
		btnSwitch = (ImageButton) v.findViewById(R.id.btn_switch);
		btnSuspend = (ImageButton) v.findViewById(R.id.btn_suspend);
		ibBack = (ImageButton) v.findViewById(R.id.btn_music_back);
		btnMUp = (ImageButton) v.findViewById(R.id.btn_up);
		btnMDown = (ImageButton) v.findViewById(R.id.btn_down);
		ibLeft = (ImageButton) v.findViewById(R.id.ib_left);
		ibRight = (ImageButton) v.findViewById(R.id.ib_right);
		btnMusic = (ImageButton) v.findViewById(R.id.btn_music);
		btnVoiceAdd.setOnClickListener(this);
		btnMusicPrevious.setOnClickListener(this);
		btnMusicPaly.setOnClickListener(this);
		btnMusicNext.setOnClickListener(this);
		btnVoiceReduce.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		btnSwitch.setOnClickListener(this);
		btnMusicMute.setOnClickListener(this);
		btnSuspend.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		btnMUp.setOnClickListener(this);
		btnMDown.setOnClickListener(this);
		ibLeft.setOnClickListener(this);
		ibRight.setOnClickListener(this);
		btnMusic.setOnClickListener(this);
	}

	/**
	 * Binds the TV-only buttons, then the shared ones through shareBtn. btnTVMute is bound here
	 * and again inside shareBtn to the same id.
	 */
	private void tvView(View v) {// 添加电视页面

		btnVideo = (ImageButton) v.findViewById(R.id.btn_tv_vedio);
		btnTVMute = (ImageButton) v.findViewById(R.id.btn_tv_mute);
		ibBackPlayer = (ImageButton) v.findViewById(R.id.ib_back_player);
		btnVideo.setOnClickListener(this);
		btnTVMute.setOnClickListener(this);
		ibBackPlayer.setOnClickListener(this);
		shareBtn(v);
	}

	/**
	 * Disables the TV-only buttons and then all shared buttons, leaving tvAction to enable only
	 * the ones the device has actions for.
	 */
	private void initTV() {
		ibBackPlayer.setEnabled(false);
		btnVideo.setEnabled(false);
		btnTVMute.setEnabled(false);
		shareBtnEnabled();
	}

	/**
	 * TV numbering: jdTypeId 0 and 1 both go to the power switch, 2 to 5 to the arrows, and 9 to
	 * 18 to the digits 1 through 9 and then 0. For example, jdTypeId 13 enables btn5.
	 */
	private void tvAction() {// 分配电视按钮
		initTV();
		for (ActionBean ab : abs) {
			switch (ab.getJdTypeId()) {
			case 0:
			case 1:
				btnSwitch.setEnabled(true);
				btnSwitch.setTag(ab.getOrder());
				break;
			case 2:// 向上
				ibUp.setEnabled(true);
				ibUp.setTag(ab.getOrder());
				break;
			case 3:// 向下
				ibDown.setEnabled(true);
				ibDown.setTag(ab.getOrder());
				break;
			case 4:// 向左
				ibLeft.setEnabled(true);
				ibLeft.setTag(ab.getOrder());
				break;
			case 5:// 向右
				ibRight.setEnabled(true);
				ibRight.setTag(ab.getOrder());
				break;
			case 6:
				btnVideo.setTag(ab.getOrder());
				btnVideo.setEnabled(true);
				break;
			case 7:
				btnTVMute.setTag(ab.getOrder());
				btnTVMute.setEnabled(true);
				break;
			case 8:
				ibBackPlayer.setTag(ab.getOrder());
				ibBackPlayer.setEnabled(true);
				break;
			case 9:
				btn1.setTag(ab.getOrder());
				btn1.setEnabled(true);
				break;
			case 10:
				btn2.setTag(ab.getOrder());
				btn2.setEnabled(true);
				break;
			case 11:
				btn3.setTag(ab.getOrder());
				btn3.setEnabled(true);
				break;
			case 12:
				btn4.setTag(ab.getOrder());
				btn4.setEnabled(true);
				break;
			case 13:
				btn5.setTag(ab.getOrder());
				btn5.setEnabled(true);
				break;
			case 14:
				btn6.setTag(ab.getOrder());
				btn6.setEnabled(true);
				break;
			case 15:
				btn7.setTag(ab.getOrder());
				btn7.setEnabled(true);
				break;
			case 16:
				btn8.setTag(ab.getOrder());
				btn8.setEnabled(true);
				break;
			case 17:
				btn9.setTag(ab.getOrder());
				btn9.setEnabled(true);
				break;
			case 18:
				btn0.setTag(ab.getOrder());
				btn0.setEnabled(true);
				break;
			case 19:
				btnShareUp.setTag(ab.getOrder());
				btnShareUp.setEnabled(true);
				break;
			case 20:
				btnShareDown.setTag(ab.getOrder());
				btnShareDown.setEnabled(true);
				break;
			case 21:
				btnShareLeft.setTag(ab.getOrder());
				btnShareLeft.setEnabled(true);
				break;
			case 22:
				btnShareRight.setTag(ab.getOrder());
				btnShareRight.setEnabled(true);
				break;
			case 23:
				ibMenu.setTag(ab.getOrder());
				ibMenu.setEnabled(true);
				break;
			case 24:
				btnShareMenu.setTag(ab.getOrder());
				btnShareMenu.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Disables the buttons bound by shareBtn, plus btnSwitch, and is used by both initTV and
	 * initJdh.
	 */
	private void shareBtnEnabled() {
		btnSwitch.setEnabled(false);
		btn0.setEnabled(false);
		btn1.setEnabled(false);
		btn2.setEnabled(false);
		btn3.setEnabled(false);
		btn4.setEnabled(false);
		btn5.setEnabled(false);
		btn6.setEnabled(false);
		btn7.setEnabled(false);
		btn8.setEnabled(false);
		btn9.setEnabled(false);
		ibMenu.setEnabled(false);
		ibLeft.setEnabled(false);
		ibRight.setEnabled(false);
		ibUp.setEnabled(false);
		ibDown.setEnabled(false);
		btnTVMute.setEnabled(false);
		btnShareDown.setEnabled(false);
		btnShareLeft.setEnabled(false);
		btnShareMenu.setEnabled(false);
		btnShareRight.setEnabled(false);
		btnShareUp.setEnabled(false);
	}

	/**
	 * Binds the DVD buttons. The two volume buttons use the same view ids as ibLeft and ibRight in
	 * the TV layout, which is why onClick reads the clicked view's own tag for those ids.
	 */
	private void dvdView(View v) {
		btnDvdSwitch = (Button) v.findViewById(R.id.btn_dvd_switch);
		btnPaly = (Button) v.findViewById(R.id.btn_dvd_play);
		btnStop = (Button) v.findViewById(R.id.btn_dvd_stop);
		btnReturn = (Button) v.findViewById(R.id.btn_dvd_return);
		btnBack = (Button) v.findViewById(R.id.btn_dvd_back);
		btnChucang = (Button) v.findViewById(R.id.btn_chucang);
		btnDvdMute = (Button) v.findViewById(R.id.btn_dvd_mute);
		btnNext = (Button) v.findViewById(R.id.btn_dvd_xiayiqu);
		btnSyQ = (Button) v.findViewById(R.id.btn_dvd_shangyiqu);
		btnVoiceAdd = (ImageButton) v.findViewById(R.id.tv_voice_add_btn);
		btnVoiceReduce = (ImageButton) v.findViewById(R.id.tv_voice_reduce_btn);
		btnDvdSwitch.setOnClickListener(this);
		btnPaly.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnReturn.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnChucang.setOnClickListener(this);
		btnDvdMute.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnSyQ.setOnClickListener(this);
		btnVoiceAdd.setOnClickListener(this);
		btnVoiceReduce.setOnClickListener(this);
	}

	/**
	 * Disables all eleven DVD buttons before dvdAction enables the ones with stored actions.
	 */
	private void initDVD() {
		btnVoiceAdd.setEnabled(false);
		btnVoiceReduce.setEnabled(false);
		btnDvdSwitch.setEnabled(false);
		btnPaly.setEnabled(false);
		btnStop.setEnabled(false);
		btnReturn.setEnabled(false);
		btnBack.setEnabled(false);
		btnChucang.setEnabled(false);
		btnDvdMute.setEnabled(false);
		btnNext.setEnabled(false);
		btnSyQ.setEnabled(false);
	}

	/**
	 * DVD numbering: 0 and 1 go to power, 2 to 9 to the transport and track buttons, and 10 and 11
	 * to volume up and down.
	 */
	private void dvdAction() {
		initDVD();
		for (ActionBean ab : abs) {
			switch (ab.getJdTypeId()) {
			case 0:
			case 1:// 开关
				btnDvdSwitch.setEnabled(true);
				btnDvdSwitch.setTag(ab.getOrder());
				break;
			case 2:
				btnPaly.setTag(ab.getOrder());
				btnPaly.setEnabled(true);
				break;
			case 3:
				btnStop.setTag(ab.getOrder());
				btnStop.setEnabled(true);
				break;
			case 4:
				btnReturn.setTag(ab.getOrder());
				btnReturn.setEnabled(true);
				break;
			case 5:
				btnBack.setTag(ab.getOrder());
				btnBack.setEnabled(true);
				break;
			case 6:
				btnChucang.setTag(ab.getOrder());
				btnChucang.setEnabled(true);
				break;
			case 7:
				btnDvdMute.setTag(ab.getOrder());
				btnDvdMute.setEnabled(true);
				break;
			case 8:
				btnSyQ.setTag(ab.getOrder());
				btnSyQ.setEnabled(true);
				break;
			case 9:
				btnNext.setTag(ab.getOrder());
				btnNext.setEnabled(true);
				break;
			case 10:
				btnVoiceAdd.setTag(ab.getOrder());
				btnVoiceAdd.setEnabled(true);
				break;
			case 11:
				btnVoiceReduce.setTag(ab.getOrder());
				btnVoiceReduce.setEnabled(true);
				break;
			}
		}

	}

	/**
	 * Empties the panel, inflates the layout for the device type and current theme and focus
	 * setting, adds it, then binds the buttons and applies the device's actions. The bind method
	 * must run before the action method, which reads the fields it sets.
	 */
	private void showView(int type, View view) {// 显示音频页面
		llVedio.removeAllViews();
		View v = null;

		// Only type codes 17, 20, 18 and 31 have a layout; any other type leaves the panel empty
		// and binds no buttons.
		switch (type) {
		case 17:// 电视
			// The nested choice mirrors onCreateView and getRG: null and "green" themes share
			// layouts, the blue theme has its own, and "open" focus selects the focus variant.
			if (themeID == null) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv_focuse, null);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv_focuse, null);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv_blue, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv_blue, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_tv_blue_focuse, null);
				}
			}
			llVedio.addView(v);
			// TV and DVD search the fragment's root view for their buttons; llVedio lies inside
			// that root, so the search also reaches the layout just added.
			tvView(view);
			tvAction();
			break;
		case 20:// DVD
			if (themeID == null) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd_focuse, null);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd_focuse, null);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd_blue, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd_blue, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_dvd_blue_focuse, null);
				}
			}
			llVedio.addView(v);
			dvdView(view);
			dvdAction();
			break;
		case 18:// 音频

			if (themeID == null) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music_focuse, null);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music_focuse, null);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music_blue, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music_blue, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_music_blue_focuse, null);
				}
			}
			llVedio.addView(v);
			// Music and set-top layouts are searched through the newly inflated view itself.
			musicView(v);
			musicAction();
			break;
		case 31:// 机顶盒
			if (themeID == null) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh_focuse, null);
				}
			} else if (themeID.equals("green")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh_focuse, null);
				}
			} else if (themeID.equals("blue")) {
				if (FocuseID == null) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh_blue, null);
				} else if (FocuseID.equals("close")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh_blue, null);
				} else if (FocuseID.equals("open")) {
					v = getActivity().getLayoutInflater().inflate(
							R.layout.fragment_jdh_blue_focuse, null);
				}
			}
			llVedio.addView(v);
			jdhView(v);
			jdhAction();
			break;

		}

	}

	/**
	 * Every click first sends message 338 to the main screen, then takes the action order for the
	 * clicked button from its tag. Ids not listed leave data empty.
	 */
	@Override
	public void onClick(View v) {
		app.getMain().updatahandler.sendEmptyMessage(338);
		String data = "";

		switch (v.getId()) {
		case R.id.btn_dvd_switch:// DVD开关
			data = (String) btnDvdSwitch.getTag();
			break;
		case R.id.btn_dvd_play:
			data = (String) btnPaly.getTag();
			break;
		case R.id.btn_dvd_stop:
			data = (String) btnStop.getTag();
			break;
		case R.id.btn_dvd_return:
			data = (String) btnReturn.getTag();
			break;
		case R.id.btn_dvd_back:
			data = (String) btnBack.getTag();
			break;
		case R.id.btn_chucang:
			data = (String) btnChucang.getTag();
			break;
		case R.id.btn_dvd_mute:
			data = (String) btnDvdMute.getTag();
			break;
		case R.id.btn_dvd_shangyiqu:
			data = (String) btnSyQ.getTag();
			break;
		case R.id.btn_dvd_xiayiqu:
			data = (String) btnNext.getTag();
			break;
		// This id belongs to btnVoiceAdd in the DVD layout and to ibLeft in the TV and set-top
		// layouts, so the clicked view's own tag is read rather than a field.
		case R.id.tv_voice_add_btn:// 增加（电视与DVD共用此按钮）
			data = (String) v.getTag();
			break;
		case R.id.tv_voice_reduce_btn:// 减少（电视与DVD共用此按钮）
			data = (String) v.getTag();
			break;
		case R.id.btn_switch:
			data = (String) btnSwitch.getTag();
			break;
		case R.id.ib_shendao:
			data = (String) ibShendao.getTag();
			break;

		case R.id.btn_music_back:
			data = (String) ibBack.getTag();
			break;
		case R.id.btn_sure:
			data = (String) ibMenu.getTag();
			break;
		case R.id.btn_pd:
			data = (String) ibUp.getTag();
			break;
		case R.id.btn_pd_1:
			data = (String) ibDown.getTag();
			break;
		case R.id.btn_tv_mute:
			data = (String) btnTVMute.getTag();
			break;

		case R.id.ib_pu:
			data = (String) ibPu.getTag();
			break;
		case R.id.ib_next:
			data = (String) ibNext.getTag();
			break;
		case R.id.ib_pause:
			data = (String) ibPause.getTag();
			break;
		case R.id.ib_exit:
			data = (String) ibExit.getTag();
			break;
		case R.id.btn_1:
			data = (String) btn1.getTag();
			break;
		case R.id.btn_2:
			data = (String) btn2.getTag();
			break;
		case R.id.btn_3:
			data = (String) btn3.getTag();
			break;
		case R.id.btn_4:
			data = (String) btn4.getTag();
			break;
		case R.id.btn_5:
			data = (String) btn5.getTag();
			break;
		case R.id.btn_6:
			data = (String) btn6.getTag();
			break;
		case R.id.btn_7:
			data = (String) btn7.getTag();
			break;
		case R.id.btn_8:
			data = (String) btn8.getTag();
			break;
		case R.id.btn_9:
			data = (String) btn9.getTag();
			break;
		case R.id.btn_0:
			data = (String) btn0.getTag();
			break;
		case R.id.btn_up_:
			data = (String) btnShareUp.getTag();
			break;
		case R.id.btn_menu:
			data = (String) btnShareMenu.getTag();
			break;
		case R.id.btn_left:
			data = (String) btnShareLeft.getTag();
			break;
		case R.id.btn_down_:
			data = (String) btnShareDown.getTag();
			break;
		case R.id.btn_right:
			data = (String) btnShareRight.getTag();
			break;

			/*********************** 音频 ********************************/
		// 静音
		case R.id.btn_music_no_voice:
			data = (String) btnMusicMute.getTag();
			break;
		// 菜单
		case R.id.btn_music_menu:
			data = (String) btnSure.getTag();
			break;
		// 上曲
		case R.id.btn_up:
			data = (String) btnMUp.getTag();
			break;
		// 下曲
		case R.id.btn_down:
			data = (String) btnMDown.getTag();
			break;
		// 快退
		case R.id.ib_left:
			data = (String) ibLeft.getTag();
			break;
		// 快进
		case R.id.ib_right:
			data = (String) ibRight.getTag();
			break;
		// 音频开关
		case R.id.btn_music:
			data = (String) btnMusic.getTag();
			break;
		case R.id.btn_suspend:
			data = (String) btnSuspend.getTag();
			break;
		case R.id.btn_music_play:
			data = (String) btnMusicPaly.getTag();
			break;
		case R.id.btn_music_previous:
			data = (String) btnMusicPrevious.getTag();
			break;
		case R.id.btn_music_next:
			data = (String) btnMusicNext.getTag();
			break;
		case R.id.btn_music_add_voice:
			data = (String) btnVoiceAdd.getTag();
			break;
		case R.id.btn_music_reduce_voice:
			data = (String) btnVoiceReduce.getTag();
			break;
		case R.id.ib_back_player:// 电视返回
			data = (String) ibBackPlayer.getTag();
			break;
		case R.id.btn_tv_vedio:// 电视来源
			data = (String) btnVideo.getTag();
			break;
		}
		// Sending requires both a non-empty action order and a known device address; with adr
		// null, as after a failed findIR, the click does nothing beyond message 338.
		if (data != null && !"".equals(data) && adr != null && !"".equals(adr)) {
			// The order string goes to the selected device's thin id and address, with fixed
			// second and third arguments for every media button.
			app.getCtrlZigBee().sendOther(thin_id, adr, "13", "04", data);
		}
	}

	/**
	 * 根据设备id查找设备地址和thin_id
	 * 
	 * @param id
	 */
	private void findIR(int id) {
		// Resetting first means a device missing from the list cannot keep the address of the
		// previously selected one.
		adr = null;
		thin_id = -1;
		List<DeviceBean> list = app.getListDevs();
		for (DeviceBean dev : list) {
			if (dev.getDevice_id() == id) {
				adr = dev.getDeviceAdress();
				thin_id = dev.getThinId();
				// A thin id of 0 sends two fixed messages through the ZigBee controller, schedules
				// another lookup in 20 seconds, and passes the device name to the main screen as
				// message 339.
				if (thin_id == 0) {
					Log.d("netutil_339", "Fragmentvedio");
					app.getCtrlZigBee().sendOther(-1, "ffff", "81", "00", "01");
					app.getCtrlZigBee().sendOther(-1, "0000", "7f", "7e", "01");
					this.setTime();
					String Str_dev_name = dev.getDeviceName();

					Message msg = new Message();
					msg.what = 339;
					msg.obj = Str_dev_name;
					// handleMessage is called directly rather than through sendMessage, so message
					// 339 is processed at once on the current thread instead of being queued.
					app.getMain().updatahandler.handleMessage(msg);
				}
			}
		}
	}

	/**
	 * Replaces any pending retry with a new one that fires once after 20000 ms, that is, 20
	 * seconds. The task only posts message 2, so findIR itself runs on the handler's thread.
	 */
	private void setTime() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		task = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
			}
		};
		// A cancelled Timer cannot take new tasks, so a new Timer is created each time.
		if (t != null) {
			t.cancel();
			t = null;
		}
		t = new Timer();
		t.schedule(task, 20000);
	}

	/**
	 * Rebuilds ls from the app's device list in its original order, keeping every device except
	 * type codes 19 and 22.
	 */
	private void getJD() {// 获取各类型设备
		List<JDBean> jds = app.getListJds();
		ls = new ArrayList<JDBean>();
		ls.clear();
		for (JDBean jd : jds) {
			// Devices of type 19 or 22 are skipped; all other types become tabs, including types
			// showView has no layout for.
			if (jd.getDevType_Int() == 19 || jd.getDevType_Int() == 22) {
			} else
				ls.add(jd);
		}
	}

	/**
	 * Cancels any pending retry and its Timer so that findIR is not repeated after the fragment
	 * stops.
	 */
	@Override
	public void onStop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (t != null) {
			t.cancel();
			t = null;
		}
		super.onStop();
	}

}
