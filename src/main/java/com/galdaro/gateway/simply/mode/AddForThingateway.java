/*
 * Shows the thin gateways held by the App in a grid, followed by one extra entry of type 99 that
 * GridViewAdapter draws as an add button. The back button finishes the screen.
 */
package com.galdaro.gateway.simply.mode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @Class AddForThingateway
 * 瘦网关列表利的添加设备
 * */
public class AddForThingateway extends Activity implements View.OnClickListener{
	
	private ImageButton thin_btn_gateway_back;
	private GridView gridview;
	private GridViewAdapter gva;
	/**
	 * The same list object is handed to the adapter, which reads it by reference.
	 */
	private List<ThinGatewayBean> ls = new ArrayList<ThinGatewayBean>(); 
	private App app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must be called before setContentView, which is why the title is
		// hidden first.
		setContentView(R.layout.add_for_thingateway);
		app = (App) getApplication();
		initView();
		setListener();
		// Clearing before the copy leaves the list with exactly the App's gateways plus one add
		// entry.
		ls.clear();
		ls.addAll(app.getList_thin_gateway());//这里添加一组网关的数据信息
		ThinGatewayBean add_bean = new ThinGatewayBean();
		add_bean.setThin_type(99);
		ls.add(add_bean);//这里添加一个按钮在添加网关的列表中
		// The adapter gets the Application as its context, so it must start activities with
		// FLAG_ACTIVITY_NEW_TASK.
		gva = new GridViewAdapter(app, ls);
		gridview.setAdapter(gva);
		gridview.setVerticalSpacing(20);
	}
	
	private void initView(){
		thin_btn_gateway_back = (ImageButton)findViewById(R.id.thin_btn_gateway_back);
		gridview = (GridView)findViewById(R.id.gridview);
	}
	
	private void setListener(){
		thin_btn_gateway_back.setOnClickListener(this);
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
