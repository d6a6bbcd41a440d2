/*
 * Shows the rows returned by the app database's getLogs in a list and offers three actions: exit,
 * delete through the adapter, and clear everything after a confirmation dialog. One list instance
 * is held by both the activity and the LogAdaper. Clearing the table, emptying that list and then
 * notifying the adapter keeps the screen in step with the database.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.galdaro.gateway.adapter.LogAdaper;
import com.galdaro.gateway.bean.LogInfoBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.zigbee.service.GatewayDbService;

import java.util.List;

/**
 * 报警信息
 */
public class LogActivity extends Activity implements View.OnClickListener{

	private App app;

	private List<LogInfoBean> ls;
	private GatewayDbService gds=null;
	private LogAdaper lg;
 	private Sdcardrw file_data;
 	private String themeID;
	
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(LogActivity.this);
		themeID=file_data.readSDFile("Mythemefile");
		  if(themeID==null)
	      {
	    	  setTheme(R.style.mystyle);
	      }
	      else if(themeID.equals("green"))
	      {
	    	  setTheme(R.style.mystyle);
	      }
	      else if(themeID.equals("blue"))
	      {
	    	  setTheme(R.style.mystyleBlue);
	      }
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 if(themeID==null)
	     {
	       setContentView(R.layout.activity_log);
	     }
		  else if(themeID.equals("green"))
	     {
	       setContentView(R.layout.activity_log);
	     }
		  else if(themeID.equals("blue"))
	     {
	       setContentView(R.layout.activity_log_blue);
	     }
		
		ListView lv=(ListView)this.findViewById(R.id.lv_show);
		this.findViewById(R.id.btn_log_exit).setOnClickListener(this);
		this.findViewById(R.id.ib_log_del).setOnClickListener(this);
		this.findViewById(R.id.ib_log_canel).setOnClickListener(this);
		
		app=(App)getApplication();
		
		// The same list object is passed to the adapter, so emptying ls later also empties what
		// the adapter displays.
		ls=app.getDb().getLogs();
		gds=app.getDb();
		lg=new LogAdaper(this, ls, app);
		lv.setAdapter(lg);
		// Uses the list size as the selection, which moves the view toward the newest entries at
		// the end.
		lv.setSelection(ls.size());
	}
 
	@Override
	public void onClick(View v) {
 		switch(v.getId()){
 		case R.id.btn_log_exit:
 			finish();
 			break;
 		case R.id.ib_log_del:
 			// Deletion of the selected log entries is left entirely to the adapter.
 			lg.delLog();
 			break;
 			
 		case R.id.ib_log_canel:
 			AlertDialog.Builder adb=new AlertDialog.Builder(LogActivity.this);
 			adb.setIcon(android.R.drawable.ic_delete);
 			adb.setTitle("清空报警信息");
 			adb.setMessage("确定清空吗?");
 			adb.setPositiveButton("清空", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
 					// The SQL delete runs first, then the shared list is cleared and the adapter
 					// notified, so the view goes empty right after the rows are removed.
 					gds.execSql("delete from log");
 					ls.clear();
 					lg.notifyDataSetChanged();
				}
			});
 			// A null listener means the cancel button only closes the dialog.
 			adb.setNegativeButton("取消", null);
 			adb.show();
 			
 			break;
 		}
	}
 
}
