/*
 * Shows an update prompt whose text comes from the launching intent's "title" extra, styled by the
 * theme name in Mythemefile. The update button starts a database backup, shows a spinner dialog
 * and starts downloading the update package through UpdateApk. The other button closes the screen
 * without updating.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.BackupTask;
import com.galdaro.gateway.util.Constants;

public class PopupActivity extends Activity implements OnClickListener {
	
	private Sdcardrw file_data;
private String themeID;  
    /**
     * Public, and the same instance that is shown here is passed to UpdateApk.
     */
    public ProgressDialog pBar;  
    /**
     * Created while the activity is constructed on the main thread, so it is bound to that
     * thread's looper; it is handed to downFile.
     */
    private Handler handler = new Handler();  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data=new Sdcardrw();
	    file_data.init(this);
	    themeID=file_data.readSDFile("Mythemefile");
	     if(themeID==null){
	     this.setTheme(R.style.mystyle);
	     }
	     else{
	      if(themeID.equals("green"))
	      {
	       this.setTheme(R.style.mystyle);
	      }
	      else  if(themeID.equals("blue"))
	     {
	       this.setTheme(R.style.mystyleBlue);
	     }
	   }
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);
		// The launching intent has to carry extras; getExtras() is used directly and read for the
		// title.
		String text = getIntent().getExtras().getString("title");
		TextView tv = (TextView) this.findViewById(R.id.info);
		tv.setText(text);
		this.findViewById(R.id.btn_update).setOnClickListener(this);
		this.findViewById(R.id.btn_no_update).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			// 启动更新程序
			// 备份数据库
			new BackupTask(this).execute(new String[] { "backupDatabase",
					"update" });
			// The backup task is started before the dialog appears and before the download begins.
			pBar = new ProgressDialog(this);   
            pBar.setTitle("正在下载");   
            pBar.setMessage("请稍候...");   
            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
            pBar.show();  

			new UpdateApk(this, pBar, new android.widget.ProgressBar(this)).downFile("http://updates.example:81/bbs/update/"
					+ Constants.UPDATE_APKNAME, handler);
			break;
		case R.id.btn_no_update:
			// 跳过更新
			this.finish();
			break;
		default:
			break;
		}
	}
}
