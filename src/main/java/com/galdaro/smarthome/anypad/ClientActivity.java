/*
 * Shows the stored clients in a list and lets the user delete selected entries or clear them all.
 * The client list is loaded once from the app database in onCreate and shared with the adapter,
 * which also gets the output thread map. Deleting must keep the list, the database and the map in
 * step. Clearing removes the database rows, then each client's map entry, then empties the shared
 * list and refreshes the adapter.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.galdaro.gateway.adapter.ClientAdaper;
import com.galdaro.gateway.bean.ClientBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.tcp.OutputThreadMap;

import java.util.List;

public class ClientActivity extends Activity implements View.OnClickListener{
	private AlertDialog.Builder builder = null;
	private List<ClientBean> ls;
private	App app;
private ClientAdaper ca;
private String themeID;
	private Sdcardrw file_data;
	OutputThreadMap otm=null;
	/**
	 * The saved theme is read and applied before super.onCreate so it takes effect when the layout
	 * is inflated; a null value and "green" both pick the default style and layout, and "blue"
	 * picks the blue variants.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(ClientActivity.this);
		themeID = file_data.readSDFile("Mythemefile");
		if (themeID == null) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("green")) {
			setTheme(R.style.mystyle);
		} else if (themeID.equals("blue")) {
			setTheme(R.style.mystyleBlue);
		}
		
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (App) getApplication();
		builder = new AlertDialog.Builder(this);
		  builder.setIcon(android.R.drawable.ic_dialog_alert);
		  builder.setTitle(R.string.tishi);	
		if (themeID == null) {
			setContentView(R.layout.activity_log);
		} else if (themeID.equals("green")) {
			setContentView(R.layout.activity_log);
		} else if (themeID.equals("blue")) {
			setContentView(R.layout.activity_log_blue);
		}
		ls=app.getDb().getListClient();
		otm=OutputThreadMap.getInstance();
		
		
		ListView lv=(ListView)findViewById(R.id.lv_show);
		TextView tv=(TextView)findViewById(R.id.tv_log);
		tv.setText("客户端管理");
		findViewById(R.id.btn_log_exit).setOnClickListener(this);
		findViewById(R.id.ib_log_del).setOnClickListener(this);
		findViewById(R.id.ib_log_canel).setOnClickListener(this);
		
		ca=new ClientAdaper(this, ls,app,otm);
		
		lv.setAdapter(ca);
	}

	@Override
	public void onClick(View v) {
		// Sent to the main screen's handler on every click, before the button is identified.
		app.getMain().updatahandler.sendEmptyMessage(338);
		switch (v.getId()) {
		
		case R.id.btn_log_exit:
			
			finish();
			break;
		case R.id.ib_log_del:
			ca.delLog();
			ca.notifyDataSetChanged();
			break;
			
		case R.id.ib_log_canel:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setIcon(android.R.drawable.ic_delete);
			  builder.setTitle("清空客户端");
			  builder.setMessage("确定清空吗?");
			  builder.setPositiveButton("清空", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes every row of the safe table with _type_id 5, the stored side of the
					// clear.
					app.getDb().execSql("delete from safe where _type_id=5");
					// Runs before ls.clear() because it walks ls to find each client's register
					// key; once the list is empty the map entries could no longer be found.
					removeClient();
					ls.clear();
					ca.notifyDataSetChanged();
				}
			});
			  builder.setNegativeButton("取消", null);
			 builder.show();
			break;
		default:
			break;
		}
	}

	private void removeClient() {
		for (ClientBean cb : ls) {
			otm.removeByKey(cb.getRegister());
		}
		
	}
}
