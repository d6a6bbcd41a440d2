/*
 * Lists cloud backup entries in a grid-item layout, one cell per entry showing its number. The
 * list arrives later through setList, and until then the adapter reports no rows.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.AutoBackupListBean;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;

/**
 * 云备份列表: one row per backup on the server, showing its number and kind.
 */
public class AutoBackupListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<AutoBackupListBean> mlist;

	public AutoBackupListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The caller's list is kept by reference; callers redraw with notifyDataSetChanged.
	 */
	public void setList(ArrayList<AutoBackupListBean> ls) {
		mlist = ls;
	}

	@Override
	public int getCount() {
		// A null list, before setList is called, gives zero rows, so the adapter can be attached
		// to its view first.
		return mlist == null ? 0 : mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder h;
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			convertView = mInflater.inflate(R.layout.gridview_item, null);
			h.tvNumber = (TextView) convertView.findViewById(R.id.tv_dev_name);
			convertView.setTag(h);
		}
		// Only the entry's number is shown, written into the layout's tv_dev_name text.
		h.tvNumber.setText(mlist.get(position).getNumber());
		return convertView;
	}

	private class holder {
		TextView tvNumber;
	}
}
