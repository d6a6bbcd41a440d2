/*
 * Captures this process's logcat lines into files named by day, and removes old ones. getInstance
 * builds one shared helper: its init picks external storage or the app files directory, creates
 * the folder and reads the on/off switch file. start launches a LogDumper thread, which first
 * prunes files through ifFileneeddelete and compare_date, then copies matching lines while the
 * switch file reads "open". When the day changes, the dumper sets an alarm broadcast and ends the
 * process a few seconds later, so the next launch opens a fresh file. stop ends the current dumper
 * so that a later start creates a new one.
 */
package com.galdaro.gateway.debugs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.galdaro.gateway.sdcardWR.Sdcardrw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 日志控制类
 *
 */
public class LogcatHelper {//日志    
	private static LogcatHelper INSTANCE = null;
	private LogDumper mLogDumper = null;
	private int mPId;		//进程id
	/**
	 * Static and rewritten by every init call, so the dumper and the pruning both use whichever
	 * folder was chosen last.
	 */
	private static String PATH_LOGCAT;	//文件路径
	private String logSwitch;		//日志开关
	private Sdcardrw file_data;		//文件读取
	/**
	 * Read only in stop; when true, stop immediately starts a new dumper, which opens a new file.
	 */
	private boolean dostopitself = false;
	private Context context;

	//日期变化时需要创建新的日志文件
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
  	/**
  	 * Prefixed to every line written to the file, down to milliseconds.
  	 */
  	SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");  

	/**
	 * 日志控制器构造函数
	 * @param context
	 */
	private LogcatHelper(Context context) {
		// init runs before this.context is assigned, so init must use its parameter rather than
		// the field.
		init(context);
		this.context = context;
		mPId = android.os.Process.myPid();	
	}

	/**
	 * 初始数据
	 * @param context
	 */
	public void init(Context context){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			PATH_LOGCAT = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator +"smarthome"
					+ File.separator +"logmsg4smarthome";
		} 
		else
		{// 如果SD卡不存在或无法使用，则使用当前app的目录
			PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
					+ File.separator +"logmsg4smarthome";
		}
		File file = new File(PATH_LOGCAT);
		if (!file.exists())
		{
			file.mkdirs();
		}
		file_data = new Sdcardrw();
		file_data.init(context);
		// Only the starting value; LogDumper reads the switch file again for every captured line.
		logSwitch = file_data.readSDFile("MyLogIDfile");

	}

	/**
	 * 获取日志控制器示例
	 * @return
	 */
	public static LogcatHelper getInstance(Context context) {
		// Only the first call's context is kept; later calls return the existing helper whatever
		// context they pass.
		if (INSTANCE == null) 
		{  
			INSTANCE = new LogcatHelper(context);  
		}  
		return INSTANCE;
	}

	/**
	 * 开始日志存储
	 */
	public void start() {
		// A dumper that exists and was not stopped is reused, and a Thread may be started only
		// once, so a second start without stop throws IllegalThreadStateException.
		if (mLogDumper == null)
			mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
		Log.e("app", Thread.currentThread().getId()+"LogcatHelper");
		mLogDumper.start();
	}

	/**
	 * 结束日志存储
	 */
	public void stop() {
		if (mLogDumper != null) {
			// stopLogs only clears a flag, and the thread exits after its next line read returns;
			// nulling the field lets the next start build a new thread with a new file.
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
		if(dostopitself){				//每天创建日志文件
			INSTANCE.start();
		}
	}

	/**
	 * 清理日志文件：清理5天前的
	 * @param path
	 */
	private void ifFileneeddelete(String path) {
		List<String> FilenameList = new ArrayList<String>();
		FilenameList = GetLogFileName(path);
		for (String fileNameString : FilenameList) {

			// Names too short to hold the six-character prefix plus a ten-character date are
			// deleted without any date check.
			if(fileNameString.length()<16){			
				File file = new File(path+File.separator+fileNameString);
				file.delete();
				continue;
			}

			// Characters 6 to 15 follow the "smart-" prefix, so a name of the form
			// smart-yyyy-MM-dd000.log yields its yyyy-MM-dd part.
			String filedate = fileNameString.substring(6, 16);	//文件名中的“日期”

			// Only a result of 1 deletes the file; 0 and -1 keep it.
			if(1==compare_date(filedate, MyDate.getFileName())){	//对比日期

				File file = new File(path+File.separator+fileNameString);
				if (!file.delete()) {						
					Log.v("chen","-------删除"+fileNameString+"失败");
				}
				else{
					Log.v("chen","-------删除"+fileNameString+"成功");
				}
			}
		}
	}
	/**
	 * 获取指定Log目录中的文件名称
	 * @param fileAbsolutePath
	 * @return
	 */
	public static List<String> GetLogFileName(String fileAbsolutePath)
	{
		List<String> Filenamelist = new ArrayList<String>();
		File file = new File(fileAbsolutePath);
		File[] subFile = file.listFiles();
		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// 判断是否为.log结尾
				if (filename.trim().toLowerCase().endsWith(".log")) {
					Filenamelist.add(filename);
				}
			}

		}
		return Filenamelist;
	}
	/**
	 * 获取指定zip目录中的文件名称
	 * @param fileAbsolutePath
	 * @return
	 */
	public static List<String> GetzipFileName(String fileAbsolutePath)
	{
		List<String> Filenamelist = new ArrayList<String>();
		File file = new File(fileAbsolutePath);
		File[] subFile = file.listFiles();
		for (int iFileLength = 0; iFileLength < subFile.length; iFileLength++) {
			// 判断是否为文件夹
			if (!subFile[iFileLength].isDirectory()) {
				String filename = subFile[iFileLength].getName();
				// 判断是否为.zip结尾
				if (filename.trim().toLowerCase().endsWith(".zip")) {
					Filenamelist.add(filename);
				}
			}

		}
		return Filenamelist;
	}

	/**
	 * Strips the dashes from two yyyy-MM-dd strings and compares them as integers. It returns -1
	 * when DATE1 is less than five below DATE2 and 0 at exactly five; otherwise it estimates the
	 * gap from the day digits alone.
	 */
	public static int compare_date(String DATE1, String DATE2) { 	// 判断文件日期是否超过5天 
		//需要清理-》返回1  不需要--》返回-1；

		int i = 1;
		try { 
			int dt1 = Integer.parseInt(DATE1.replace("-", ""));
			int dt2 = Integer.parseInt(DATE2.replace("-", ""));

			if(dt1>=dt2-5){
				i = dt1>dt2-5?-1:0;
			}else{		
				// Same month, days 1 and 10: dt1 is below dt2-5, the difference 9 is not a
				// multiple of 100, and 10+30-1 = 39 > 5, so the result is 1. Day 30 and the next
				// month's day 2: the difference mod 100 is 72, and 2+30-30 = 2, so the result is
				// -1. An exact multiple of 100 leaves the result at 1.
				if((dt2-dt1)%100 != 0){				//判断跨月，跨年情况
					//判断是否超过5天
					if(((dt2%100)+30-(dt1%100))>5){
						i = 1;
					}else{
						i = -1;
					}
				}
			}
		} catch (Exception e) { 
			// A string that fails to parse, or a null argument, counts as recent, so such files
			// are kept.
			i = -1; 
		} 
		return i; 
	}

	/**
	 * 重新启动
	 */
	private boolean handleException() {  
		// A Toast needs a Looper on its thread, hence prepare here and loop below; the loop keeps
		// this thread alive until the timer ends the process.
		new Thread() { 
			@Override 
			public void run() {
				Looper.prepare();
				Toast.makeText(context, "功能维护，将立即重启", Toast.LENGTH_SHORT).show(); 

				TimerTask restartTask = new TimerTask() {	
					@Override													//倒计时后结束进程，由闹钟重启
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());    
						System.exit(1);
					}  														
				};						
				Timer restartTimer = new Timer();  														
				restartTimer.schedule(restartTask,4*1000);  //四秒后结束进程（单位毫秒）  
				Looper.loop();
			} 
		}.start(); 
		return true; 
	}
	 /** 
	  * 闹钟设置
	  */  
	 private void setAlarm() {  
		 // The 8-second alarm delay is longer than the 4-second kill delay in handleException, so
		 // the broadcast is delivered after this process has ended.
		 Intent intent = new Intent("android.star.smartHome"); 
		 PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);  
		 long firstime = System.currentTimeMillis();  
		 AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);  
		 // 8秒后启动闹钟程序  
		 am.set(AlarmManager.RTC_WAKEUP, firstime + 8 * 1000, sender); 
	 }  
	/**
	 * 日志文件存储
	 *
	 */
	private class LogDumper extends Thread {

		private Process logcatProc;
		private BufferedReader mReader = null;
		private volatile boolean mRunning = true;
		String cmds = null;
		private String mPID;
		private FileOutputStream out = null;
		private String fileCreattime = null;

		public LogDumper(String pid, String dir) {
			mPID = pid;		//进程id
			try {
				fileCreattime =MyDate.getFileName();
				File logfile;
				// Numbering starts at 000 and climbs while the file exists: with 000 and 001
				// present the loop settles on 002. From 10 the padding drops to one zero, and from
				// 100 to none.
				logfile = new File(dir, "smart-"+MyDate.getFileName()+"000"+".log");
				int i = 0;
				while(logfile.exists()){
					if(++i <10){
						logfile = new File(dir, "smart-"+MyDate.getFileName()+"00"+i+".log");
					}else if(i <100 && i>=10){
						logfile = new File(dir, "smart-"+MyDate.getFileName()+"0"+i+".log");
					}else{
						logfile = new File(dir, "smart-"+MyDate.getFileName()+i+".log");
					}
				}				
				// If opening fails, out stays null, and lines are still read but never written.
				out = new FileOutputStream(logfile);			//输出流打开文件
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Lines are also filtered in Java by contains(mPID) before they are written.
			cmds = "logcat | grep \"(" + mPID + ")\"";//打印所有日志信息
		}

		public void stopLogs() {
			mRunning = false;
		}

		@Override
		public void run() {

			try {				
				// Pruning runs once per dumper, before capture starts.
				ifFileneeddelete(PATH_LOGCAT);		//删除五日之前的日志
				Log.e("app", Thread.currentThread().getId()+"LogcatHelper.run");


				logcatProc = Runtime.getRuntime().exec(cmds);
				mReader = new BufferedReader(new InputStreamReader(
						logcatProc.getInputStream()), 1024);
				String line = null;
				// readLine blocks, so a stop request takes effect only when the next line arrives
				// or the stream ends.
				while (mRunning && (line = mReader.readLine()) != null) {

					if (!mRunning) {
						break;
					}
					try {
						// Each line costs at least 20 ms, which caps how fast the log is drained.
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}//停20毫秒
					if (line.length() == 0) {
						try {
							System.out.println("line = \"\"");
							Thread.sleep(5);
							continue;
						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					}	

					if (out != null&&line.contains(mPID)) 
					{
						// Reading the switch again for each line lets the file's content turn
						// writing on or off while the dumper runs; any value other than "open"
						// drops the line.
						logSwitch = file_data.readSDFile("MyLogIDfile");
						if(logSwitch!= null && logSwitch.equals("open"))
						{						
							String logTime = format1.format(new Date());	//时间
							byte buf1[]=(logTime+"  "+line+"\n").getBytes(); 
							out.write(buf1);															

						}
					}
					// fileCreattime comes from MyDate.getFileName, so the loop keeps running only
					// while that string equals today's yyyy-MM-dd text; once they differ, an alarm
					// is set and the process is ended.
					if(!format.format(new Date()).equals(fileCreattime)){
						setAlarm();
						handleException();
						break;					
					}
															
				}

			} catch (IOException e) {
				e.printStackTrace();
				stopLogs();

			} finally {
				// Cleanup in finally ends the logcat process and closes both streams on every exit
				// path, including the date-change break.
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}
	}

}
