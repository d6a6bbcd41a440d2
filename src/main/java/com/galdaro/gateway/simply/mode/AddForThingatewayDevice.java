/*
 * Shows the fixed device types from DataDevices in a grid, and the back button finishes the
 * screen. Tapping a cell goes through GridViewDeviceAdapter, which opens
 * AddForThingatewayDeviceInfo.
 */
package com.galdaro.gateway.simply.mode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;

import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

/**
 * @Class AddForThingatewayDevice
 * 瘦网关进入后显示的添加设备界面
 * */
public class AddForThingatewayDevice extends Activity implements View.OnClickListener{
	
	private ImageButton thin_btn_gateway_back;
	
	private GridView gridview;
	private GridViewDeviceAdapter gvda;
	private App app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_for_thingateway_device);
		app = (App) getApplication();
		thin_btn_gateway_back = (ImageButton)findViewById(R.id.thin_btn_gateway_back);
		thin_btn_gateway_back.setOnClickListener(this);
		gridview = (GridView)findViewById(R.id.gridview);
		// getDataList rebuilds and returns the shared static list, so this adapter holds that same
		// list object.
		gvda = new GridViewDeviceAdapter(app, DataDevices.getDataList());
		gridview.setAdapter(gvda);
		gridview.setVerticalSpacing(20);
	
	}

	@Override
	public void onClick(View v) {
	  switch(v.getId()){
	  case R.id.thin_btn_gateway_back:
		  finish();
		  break;
	  default:
		  break;
	  }
	}

	
}
