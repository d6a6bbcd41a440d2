/*
 * Binds SimplyModeDeviceBean entries to image-only grid cells and draws each bean's type drawable
 * as the cell background. Tapping a cell opens AddForThingatewayDeviceInfo with the bean's info
 * image id and text as extras. The list is kept by reference, and for DataDevices it is the shared
 * static list.
 */
package com.galdaro.gateway.simply.mode;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewDeviceAdapter extends BaseAdapter{

	private List<SimplyModeDeviceBean> mls = new ArrayList<SimplyModeDeviceBean>();
	private LayoutInflater mInflater;
	private Context mcontext;
	private SimplyModeDeviceBean simplyModeDeviceBean;
	
	public GridViewDeviceAdapter(Context c, List<SimplyModeDeviceBean> ls) {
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
		// A recycled cell reuses the holder stored in its tag, so views are looked up once per
		// inflated cell.
		if (convertView != null) {
			h = (holder) convertView.getTag();
		} else {
			h = new holder();
			convertView = mInflater.inflate(R.layout.gridview_device_simply_mode, null);	
			h.mImageItem = (ImageView) convertView.findViewById(R.id.image_device);
			convertView.setTag(h);
		}
		num = position;
		if(mls.size() > 0){
			simplyModeDeviceBean = mls.get(position);
			h.mImageItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			h.mImageItem.setBackgroundResource(simplyModeDeviceBean.getImageView_type());
		}
		// The listener is replaced on each bind so a recycled cell opens the entry at its current
		// position, captured as num.
		h.mImageItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				simplyModeDeviceBean = mls.get(num);
				Intent intent = new Intent(mcontext,AddForThingatewayDeviceInfo.class);
				// Needed because the context may be the Application rather than an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The keys "imageID" and "info" must match the ones AddForThingatewayDeviceInfo
				// reads.
				intent.putExtra("imageID", simplyModeDeviceBean.getImageView_info());
				intent.putExtra("info", simplyModeDeviceBean.getTextView_info());
				mcontext.startActivity(intent);
			}
			
		});
		return convertView;
	}

	private class holder {
		ImageView mImageItem;
	}
	
}
