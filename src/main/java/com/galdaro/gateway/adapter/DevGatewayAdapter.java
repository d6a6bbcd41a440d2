/*
 * Shows the name of each device in a list, one grid cell per device, and reuses each cell's
 * holder. The list is null until setList is called, and getCount treats null as empty.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class DevGatewayAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DeviceBean> mlist;
	private Context mContext;
	
	public DevGatewayAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		
	}

	@Override
	public int getCount() {
		return mlist==null?0:mlist.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder h;

		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			// Inflated with a null parent, so the layout params on the layout's root are not
			// applied.
			convertView = mInflater.inflate(R.layout.gridview_item, null);
			h.tvDevName = (TextView) convertView.findViewById(R.id.tv_dev_name);
			convertView.setTag(h);
		}
		h.tvDevName.setText(mlist.get(position).getDeviceName());
		return convertView;
	}
	/**
	 * Only swaps the list reference. It does not call notifyDataSetChanged, so callers must call
	 * it for the grid to redraw.
	 */
	public void setList(List<DeviceBean> ls)
	{
		mlist = ls;
	}

	private class holder {

		TextView tvDevName;
	}
}
