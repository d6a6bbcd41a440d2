/*
 * Shows one tip, picked at random from the notify_nots string array, in a text view each time the
 * view is created.
 */
package com.galdaro.smarthome.anypad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentOfNote extends Fragment{

	private View v;
	private TextView note_tv;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.show_notes_layout, container, false);
		note_tv = (TextView)v.findViewById(R.id.notes_tv_msg);
		note_tv.setText(GetResArray());
		return v;
	}

	/**
	 * 随机生成小提示
	 */
	private  String GetResArray(){
		// Math.random() is in [0,1), so j runs from 0 to 8; for example 0.95 * 9 = 8.55 truncates
		// to 8. The array needs at least nine entries, and entries past index 8 are never picked.
		String[] ab=this.getResources().getStringArray(R.array.notify_nots);
		int j=(int) (Math.random() * 9);
		return ab[j];
	}
}
