/*
 * Detail screen that GridViewDeviceAdapter opens with an image resource id under "imageID" and a
 * text under "info". The back button and the cancel image both finish it.
 */
package com.galdaro.gateway.simply.mode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdaro.smarthome.anypad.App;
import com.galdaro.smarthome.anypad.R;

/**
 * @Class AddForThingatewayDeviceInfo
 * 瘦网关进入后选中某个图标显示的信息
 * */
public class AddForThingatewayDeviceInfo extends Activity implements View.OnClickListener{
	
	private ImageButton thin_btn_gateway_back;
	private ImageView image_device_type_info;
	private ImageView image_btn;
	private ImageView image_btn_cancle;
	private TextView textInfo;
	
	private int imageID;
	private String info;
	private App app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_for_thingateway_device_info);
		app = (App) getApplication();
		// Falls back to 0 when the extra is absent. For beans built by DataDevices the value sent
		// is also 0, since only the type image is set there, and info arrives as null.
		imageID = getIntent().getIntExtra("imageID", 0);
		info = getIntent().getStringExtra("info");
		image_device_type_info = (ImageView)findViewById(R.id.image_device_type_info);
		image_btn = (ImageView)findViewById(R.id.image_btn);
		image_btn_cancle = (ImageView)findViewById(R.id.image_btn_cancle);
		textInfo = (TextView)findViewById(R.id.text_info);
		thin_btn_gateway_back = (ImageButton)findViewById(R.id.thin_btn_gateway_back);
		thin_btn_gateway_back.setOnClickListener(this);
		image_btn_cancle.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	  switch(v.getId()){
	  case R.id.thin_btn_gateway_back:
	  // Both cases fall through to the same finish call.
	  case R.id.image_btn_cancle:
		  finish();
		  break;
	  default:
		  break;
	  }
	}

	
}
