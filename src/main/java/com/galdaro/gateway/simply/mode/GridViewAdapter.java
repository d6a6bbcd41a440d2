/*
 * Binds ThinGatewayBean entries to grid cells, reusing recycled cells through a tagged holder.
 * Type 27 and type 28 show a gateway icon with the bean's name, and type 99 shows an add icon with
 * fixed text. Tapping the icon of a type 27 or type 28 entry opens AddForThingatewayDevice, while
 * type 99 only logs. The list is kept by reference from the caller.
 */
package com.galdaro.gateway.simply.mode;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter{

	private List<ThinGatewayBean> mls = new ArrayList<ThinGatewayBean>();
	private LayoutInflater mInflater;
	private Context mcontext;
	/**
	 * Shared by getView and every click listener. Each listener fetches its own bean again by
	 * position before reading it.
	 */
	private ThinGatewayBean tgBean;
	
	public GridViewAdapter(Context c, List<ThinGatewayBean> ls) {
		mcontext = c;
		mls = ls;
		mInflater = LayoutInflater.from(mcontext);
	}

	@Override
	public int getCount() {
		return mls.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int num;
		holder h;
		// A recycled cell already carries its holder as a tag, so findViewById is run only when a
		// cell is first inflated.
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			convertView = mInflater.inflate(R.layout.gridview_simply_mode, null);	
			h.mImageItem = (ImageView) convertView.findViewById(R.id.image_thin);
			h.textItem = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(h);
		}
		// Copying the position into a final local lets the anonymous listener capture it.
		num = position;
		if(mls.size() > 0){
			tgBean = mls.get(position);
			// Types 27 and 28 differ only in their background drawable.
			if(tgBean.getThin_type() == 27){
				h.mImageItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				h.mImageItem.setBackgroundResource(R.drawable.thin_black);
				h.textItem.setText(tgBean.getThin_name());
			}else if(tgBean.getThin_type() == 28){
				h.mImageItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				h.mImageItem.setBackgroundResource(R.drawable.thin_lan);
				h.textItem.setText(tgBean.getThin_name());
			}else if(tgBean.getThin_type() == 99){
				h.mImageItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				h.mImageItem.setBackgroundResource(R.drawable.thin_add);
				h.textItem.setText("添加网关");
			}
			
		}
		// The listener is set again on every bind, so a recycled cell acts on its current position
		// rather than the one it was first built for.
		h.mImageItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				tgBean = mls.get(num);
				if(tgBean.getThin_type() == 27){
					Log.e("GridViewAdapter", "瘦网关");
					Intent intent = new Intent(mcontext,AddForThingatewayDevice.class);
					// The context can be the Application, as AddForThingateway passes it, and
					// starting an activity from a non-Activity context requires this flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mcontext.startActivity(intent);
				}else if(tgBean.getThin_type() == 28){
					Log.e("GridViewAdapter", "lan网关");
					Intent intent = new Intent(mcontext,AddForThingatewayDevice.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mcontext.startActivity(intent);
				}else if(tgBean.getThin_type() == 99){
					Log.e("GridViewAdapter", "添加");
				}
			}
			
		});
		return convertView;
	}

	private class holder {
		ImageView mImageItem;
		TextView textItem;
	}
	
}
