/*
 * Decides whether to mail gateway error files, and starts the mailing thread. getInstance keeps
 * one helper; its init picks the Errormsg4smarthome folder on external storage or in app storage
 * and creates it. start runs a sendDumper thread that reads the device identifiers and, when the
 * network is connected and the folder holds .log files, starts SendErroremailThread with that
 * folder.
 */
package com.galdaro.gateway.debugs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.galdaro.gateway.util.Config;
import com.galdaro.gateway.util.NetworkTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 发送网关错误信息
 *
 */
public class SendErrorHelper {

	private static SendErrorHelper INSTANCE = null;
	private Context context;
	/**
	 * Set by init and handed to the mail thread, which deletes the files it attached after a
	 * successful send.
	 */
	private String PATH_LOGCAT = null;
	private SharedPreferences myshare;
	private String version = null;
	private String uid = null;
	private String sid = null;
	
	private SendErrorHelper(Context context) {
		this.context = context;
		init(context);
	}

	public static SendErrorHelper getInstance(Context context){
		if(INSTANCE == null)
		{
			INSTANCE = new SendErrorHelper(context);
		}
		return INSTANCE;
	}
	/**
	 * 初始化
	 * @param context
	 */
	public void init(Context context){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			PATH_LOGCAT = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator +"smarthome"
					+ File.separator +"Errormsg4smarthome";
		} 
		else
		{// 如果SD卡不存在或无法使用，则使用当前app的目录
			PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
					+ File.separator +"Errormsg4smarthome";
		}
		File file = new File(PATH_LOGCAT);
		if (!file.exists())
		{
			file.mkdirs();
		}
	}
	/**
	 * 开始执行
	 */
	public void start(){
		sendDumper sending = new sendDumper();
		sending.start();
	}
    /**
     * 发送file线程
     *
     */
	private class sendDumper extends Thread {
		
		public void run() {		
			Log.e("app", Thread.currentThread().getId()+"SendErrorHelper.run");
			//不需要延时发送
			myshare = context.getSharedPreferences("netset",0);
			version = Config.getVerName(context);
			// A missing natuid entry sends an empty uid rather than failing.
			uid=myshare.getString("natuid","");
			sid = "2015.06.06版";
			if(NetworkTool.isNetworkConnected(context)){
				Log.e("chen", "处理error文件");
				SendErroremailThread sendthread = new SendErroremailThread(sid, uid, version, PATH_LOGCAT);
				List<String> list = new ArrayList<String>();
				list = LogcatHelper.GetLogFileName(PATH_LOGCAT);
				// The mail thread is created either way but started only when at least one .log
				// file exists, so an empty folder sends no mail.
				if(list.size()>0){
					sendthread.start();//正式代码用
				}else{
					Log.e("chen", "没有文件");
				}	
			}else {
				Log.e("chen", "处理error文件网络不通");
			}
		}
	}
}
