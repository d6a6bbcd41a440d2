/*
 * Menu screen for an infrared partner device. It applies the saved theme, takes the DeviceBean
 * passed in under "dev", and hands it on unchanged to the backup or restore progress screen under
 * the same key.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;

/*红外伴侣修复部分*/
public class InfraredPartnerRepair extends Activity implements View.OnClickListener {
	private Button  btn_infrared_exit, btn_backup, btn_restore;
	private App app;
	private DeviceBean dev;
  	private Sdcardrw file_data;
  	private String themeID;
  	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * 定义自定义主题
		 */
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// A null or "green" value gives the green style and layout, and "blue" gives the blue
		// ones; any other value sets no theme and no layout.
		if (themeID == null) {
			this.setTheme(R.style.mystyle);
		} else {
			if(themeID.equals("green")){
				this.setTheme(R.style.mystyle);
			}else{
				if(themeID.equals("blue")){
					this.setTheme(R.style.mystyleBlue);
				}
			}
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除无用的标题栏
		if (themeID == null) {
			setContentView(R.layout.infrared_partner);
		} else {
			if(themeID.equals("green")){
				setContentView(R.layout.infrared_partner);
			}else{
				if(themeID.equals("blue")){
					setContentView(R.layout.infrared_partner_blue);
				}
			}
		}
		// 获得信息
		Intent intent = getIntent();
		dev = (DeviceBean) intent.getSerializableExtra("dev");
		btn_backup = (Button) findViewById(R.id.btn_backup);
		btn_restore = (Button) findViewById(R.id.btn_restore);
		btn_infrared_exit = (Button) findViewById(R.id.btn_infrared_exit);
		btn_backup.setOnClickListener(this);
		btn_restore.setOnClickListener(this);
		btn_infrared_exit.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_backup:
			Intent intent_backup = new Intent(
					InfraredPartnerRepair.this,
					InfraredPartnerBackupProgressBar.class);
			// The backup screen reads "dev" and uses its address and id in its own onCreate, so
			// this extra must be set.
			intent_backup.putExtra("dev", dev);
			startActivity(intent_backup);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			break;
		case R.id.btn_restore:
			Intent intent_restore = new Intent(InfraredPartnerRepair.this,
					InfraredPartnerRestoreProgressBar.class);
			intent_restore.putExtra("dev", dev);
			startActivity(intent_restore);
			overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			break;

		case R.id.btn_infrared_exit:
			// 进行返回上一个界面
			this.finish();
			break;
		}
	}

}
