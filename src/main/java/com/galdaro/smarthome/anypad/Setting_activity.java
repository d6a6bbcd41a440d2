/*
 * A settings fragment with a back button and one toggle for the "isshowzigbee_err" flag. The flag
 * is read from the "netset" shared preferences when the view is created and shown as a yes or no
 * image. Each toggle writes it back to the preferences and copies it into
 * Constants.isshowzigbee_err.
 */
package com.galdaro.smarthome.anypad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galdaro.gateway.util.Constants;

public class Setting_activity extends Fragment implements View.OnClickListener {
	private View v;
	private App app;
	private SharedPreferences myshare;
	private ImageButton switch_show_toast;
	private boolean isshowzigbee_err;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.activity_setting, container, false);

		app = (App) getActivity().getApplication();
		myshare = app.getSharedPreferences("netset", Context.MODE_PRIVATE);
		// Defaults to false when the key has never been written.
		isshowzigbee_err=myshare.getBoolean("isshowzigbee_err", false);
		initviews(v);

		return v;

	}

	/**
	 * 初始化控件
	 */
	private void initviews(View v) {
		v.findViewById(R.id.signal_btn_back).setOnClickListener(this);
		switch_show_toast=(ImageButton)v.findViewById(R.id.setting_show_tost);
		switch_show_toast.setOnClickListener(this);
		if (isshowzigbee_err) {
			switch_show_toast.setImageResource(R.drawable.change_yes);
		}else {
			switch_show_toast.setImageResource(R.drawable.change_no);
		}
		// Every touch on the fragment's root sends message 338 to the main screen's handler.
		// Returning false leaves the touch unconsumed.
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				app.getMain().updatahandler.sendEmptyMessage(338);
				return false;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signal_btn_back:
			// Back pops this fragment off the fragment back stack.
			FragmentManager fm = getFragmentManager();
			fm.popBackStack();
			fm.beginTransaction().commit();
			break;
		case R.id.setting_show_tost:
			SharedPreferences.Editor editor=myshare.edit();
			if (isshowzigbee_err) {
				isshowzigbee_err=false;
				editor.putBoolean("isshowzigbee_err", isshowzigbee_err);
				switch_show_toast.setImageResource(R.drawable.change_no);

			}else {
				isshowzigbee_err=true;
				editor.putBoolean("isshowzigbee_err", isshowzigbee_err);
				switch_show_toast.setImageResource(R.drawable.change_yes);
			
			}
			// The static copy in Constants hands other code the new value without rereading
			// preferences. commit then writes the preference synchronously.
			Constants.isshowzigbee_err=isshowzigbee_err;
			editor.commit();
			break;

		default:
			break;
		}
		
	}

}
