/*
 * Lists thin gateways by name, each with an online or offline tag, and lets one row be marked as
 * selected. The selected row, chosen through setSelect_id, shows a next link and a rounded
 * background that depends on its place in the list. The link opens the ManageThinGateway_next
 * fragment for that gateway's id. setList must run before the list is drawn, because getCount
 * reads the list that setList stores.
 */
package com.galdaro.gateway.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.ManageThinGateway_next;
import com.galdaro.smarthome.anypad.R;

import java.util.List;

public class ThinDevGatewayAdapter extends BaseAdapter {	
	
	private List<ThinGatewayBean> mlist;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Position of the selected row, -1 for none; setSelect_id only stores it, so the caller has to
	 * trigger a redraw.
	 */
	private int SELECTID=-1;
	private App app;
	public ThinDevGatewayAdapter(App app,Context context){
		this.app = app;
		this.mContext=context;
		this.mInflater=LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return mlist.size();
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
		holder mHolder;
		if(convertView!=null){
			mHolder = (holder) convertView.getTag();
		}else{
			mHolder = new holder();
			convertView = mInflater.inflate(R.layout.thin_gateway_item,null);
			mHolder.tvDevName = ((TextView)convertView.findViewById(R.id.tv_thin_gateway_item));
			mHolder.tvDevNext = ((TextView)convertView.findViewById(R.id.next_thin_gateway_item));
			convertView.setTag(mHolder);
		}
		if(SELECTID == position){
			mHolder.tvDevNext.setVisibility(View.VISIBLE);
		}else{
			mHolder.tvDevNext.setVisibility(View.GONE);
		}
		// Status 0 marks the gateway as offline: the name turns gray with "(离线)" (offline)
		// appended. Any other status draws it black with "(在线)" (online).
		if(mlist.get(position).getStatus() ==0){
			mHolder.tvDevName.setTextColor(Color.GRAY);
			mHolder.tvDevName.setText(mlist.get(position).getThin_name()+"(离线)");
		}else{
			mHolder.tvDevName.setTextColor(Color.BLACK);
			mHolder.tvDevName.setText(mlist.get(position).getThin_name()+"(在线)");
		}
		mHolder.tvDevNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same message 338 that the switch adapter sends before it controls a
				// device, then shows the gateway's detail fragment.
				app.getMain().updatahandler.sendEmptyMessage(338);
				ManageThinGateway_next mwf = new ManageThinGateway_next();
				app.getMain().showFragmentValue(mwf, mlist.get(position).getThin_id());
			}
		});
		// Background of the selected row: a lone row rounds all corners, the first row rounds the
		// top, the last rounds the bottom, and a middle row gets the plain shape. Unselected rows
		// are reset to white because a recycled view may still carry a selected background.
		if(position == SELECTID){
			if(position==0){
				if(position==getCount()-1)
					convertView.setBackgroundResource(R.drawable.app_list_corner_round);
				else
					convertView.setBackgroundResource(R.drawable.app_list_corner_round_top);
			}else{
				if(position==getCount()-1)
					convertView.setBackgroundResource(R.drawable.app_list_corner_round_bottom);
				else 
					convertView.setBackgroundResource(R.drawable.app_list_corner_shape);
			}
			mHolder.tvDevNext.setVisibility(View.VISIBLE);
		}else{
			convertView.setBackgroundColor(Color.WHITE);
			mHolder.tvDevNext.setVisibility(View.GONE);
		}
		return convertView;
	}
	public void setSelect_id(int id){
		SELECTID=id;
	}
	public void setList(List<ThinGatewayBean> list) {
		mlist = list;
		notifyDataSetChanged();
	}
	private class holder {
		TextView tvDevName;
		TextView tvDevNext;
	}
}
