/*
 * Backs up the infrared codes stored on an infrared partner device into the device row's bound
 * column. onCreate clears bound, queries the device's action rows and starts an UpLoadIRData
 * worker thread that, for each row, asks the device over ZigBee to prepare a code, pulls it
 * segment by segment, checks it and adds it to jsonObject. The broadcast receiver and the worker
 * share the message field as a one-slot mailbox for device replies. Clearing flag ends the
 * worker's polling loops. Status text and the finish button are updated through handler, and the
 * bar through handler_bar.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 进度条界面
 */
public class InfraredPartnerBackupProgressBar extends Activity implements
		View.OnClickListener {
	/**
	 * One-slot mailbox shared with the worker: the receiver fills it only while it is null and the
	 * worker empties it, so replies that arrive while it is full are dropped.
	 */
	private String message = null;
	private boolean threadRunning = false;
	private JSONObject jsonObject = new JSONObject();
	/**
	 * Count of codes saved so far; it is the key suffix for each saved pair and is stored under
	 * "num".
	 */
	private int num = 0;
	private int bar_max;
	private int bar_progress = 0;
	private LocalDatabaseHold db = MainActivity.mdb;
	/**
	 * Cleared by the exit button and by onDestroy; every polling loop in UpLoadIRData tests it and
	 * returns EXIT_OK once it is false.
	 */
	private boolean flag = true;
	/**
	 * Ends with "device_adress=" so that onCreate can append the escaped address of the device.
	 */
	private String sql = "select action.*,jd.*,device.device_adress from action,jd,device where device.device_id=jd.jd_device and jd.jd_id=action.jd_id and device.device_adress=";
	private Button btn_start, btn_gateway_exit;
	private TextView tv_dev_update, tv_repair_dev;
	private App app;
	private ProgressBar bar;
	enum State{
		PREPARE_OK,PREPARE_NOT_OK,PREPARE_NO_CONNECT,
		DOWNLOAD_WAIT_REQUEST_OVERTIME,DOWNLOAD_CHECK_OK,DOWNLOAD_CHECK_NOT_OK,
		UPLOAD_FINISH,UPLOAD_WAIT_DATA_OVERTIME,UPLOAD_CHECK_OK,UPLOAD_CHECK_NOT_OK,
		EXIT_OK
	};
	/*需要传递过来的设备信息*/
	private DeviceBean dev;
	private Thread thread;
	private Sdcardrw file_data;
	private String themeID;
	/*消息传递，拼接帧*/
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the "rxData" prefix and keeps only frames whose characters 6 to 10 are "1392"
			// (reply to the prepare request) or "1393" (reply carrying a segment).
			if(message==null){
			String tmpStr = intent.getStringExtra("message");
				if (tmpStr.startsWith("rxData")) {
					tmpStr = tmpStr.substring("rxData".length());
					if ((tmpStr.substring(6, 10).equals("1392"))||(tmpStr.substring(6, 10).equals("1393"))) {
							message = tmpStr;
						}
				}
			}
		};
	};
	@Override
    protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(MsgReceiver);
		flag = false;
	}
	/**
	 * Routes status strings through handler so the text views are changed on the main thread; the
	 * string "finish" shows the close button instead of being displayed.
	 */
	private void sendMsgToHandler(String s){
		  Message msg = new Message();
		  msg.obj=s;
		  handler.sendMessage(msg);
	  }
	  /**
	   * handler 刷新view
	   */
	  private Handler handler = new Handler() {   
		     @Override
		     public void handleMessage(Message msg) {   
		    	 String strValue = (String)msg.obj;
		    	 if(strValue.equals("finish")){
		    		 btn_start.setVisibility(View.VISIBLE);
		    	 }else{
		    		 tv_repair_dev.setText(strValue);
		    	 }
		     }   
		 };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * 定义自定义主题
		 */
		file_data = new Sdcardrw();
		file_data.init(this);
		themeID = file_data.readSDFile("Mythemefile");
		// A null or "green" value gives mystyle and "blue" gives mystyleBlue; any other value
		// leaves the default theme. setTheme is called before super.onCreate.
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
		// Layout follows the same rule as the theme; any other saved value sets no layout.
		if (themeID == null) {
			setContentView(R.layout.infrared_partner_progress);
		} else {
			if(themeID.equals("green")){
				setContentView(R.layout.infrared_partner_progress);
			}else{
				if(themeID.equals("blue")){
					setContentView(R.layout.infrared_partner_progress_blue);
				}
			}
		}
		// 获得信息
		Intent intent = getIntent();
		dev = (DeviceBean) intent.getSerializableExtra("dev");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		registerReceiver(MsgReceiver, intentFilter);
		app = (App) getApplication();
 
		bar = (ProgressBar) findViewById(R.id.progress_bar);
		btn_start = (Button) findViewById(R.id.btn_start);
		tv_dev_update = (TextView) findViewById(R.id.tv_dev_update);
		tv_repair_dev = (TextView) findViewById(R.id.tv_repair_dev);
		btn_gateway_exit = (Button) findViewById(R.id.btn_gateway_exit);
		btn_gateway_exit.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		btn_start.setVisibility(View.INVISIBLE);
		tv_dev_update.setText("红外伴侣备份");
		tv_repair_dev.setText("正在备份红外伴侣...");
		// 清除数据库
		String mySql = "update device set bound ='' where device_adress ="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(dev.getDeviceAdress()));
		// Clears the saved backup before starting; run() writes the new one when every row has
		// been handled.
		app.getDb().execSql(mySql);
		// Each row of this cursor is one action code of this device; the worker steps through it
		// with moveToNext.
		Cursor cursor = db.rawQuery(sql
				+ DatabaseUtils.sqlEscapeString(String.valueOf(dev.getDeviceAdress())), null);
		thread = new Thread(new UpLoadIRData(cursor));
		thread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_gateway_exit:
			// Stopping flag makes the worker's loops return EXIT_OK, so later rows are not saved;
			// the codes collected so far are written with their count.
			flag = false;
			try {
				jsonObject.put("num", num);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 将json数据存入数据库
			String sql = "Update device set bound = "
					+ DatabaseUtils.sqlEscapeString(jsonObject.toString()) + " where device_id = "
					+ dev.getDevice_id();
			app.getDb().execSql(sql);
			finish();
			break;
		case R.id.btn_start:
			finish();
			break;
		}
	}
	/**
	 * Worker that fills ir_data for the cursor's current row, keeping the reply sizes in
	 * segmentByte and totalByte between PrepareUpload and UploadData.
	 */
	public class UpLoadIRData implements Runnable{
		private Cursor cursor;
		private Bundle bundle = new Bundle();
		private String ir_id;
		private String ir_data;
		private String shortAddress;
		private String cmdStr;
		private int totalByte;
		private int segmentByte;
		public UpLoadIRData(Cursor cursor) {
			this.cursor = cursor;
		}
		/**
		 * Sends command 13/12 with the code id at ticks 2, 8, 14 and so on, each tick 100 ms. A
		 * reply starting "b0500c1392" gives the segment size (characters 10 to 14) and total size
		 * (14 to 18) in hex, e.g. "0020" and "0064" give 32 and 100 bytes. Any other reply resets
		 * the tick count and waits 1 s; the 10th such reply gives PREPARE_NOT_OK. About 4 s of
		 * silence gives PREPARE_NO_CONNECT.
		 */
		private State PrepareUpload(String ir_id,String short_address){
			int counter = 0;
			int retry = 0;
			while (flag) {
				if((counter%6)==2){
					app.getCtrlZigBee().sendOther(-1, short_address, "13", "12", ir_id);
				}
				counter++;
				try {
					Thread.sleep(100);
				}catch (Exception e) {
					// An interrupted sleep does not count as a tick.
					counter--;
				}
				if (message != null) {
					cmdStr = message;
					message = null;
					retry++;
					if(cmdStr.startsWith("b0500c1392")){
						segmentByte = Integer.parseInt(cmdStr.substring(10,14), 16);
						totalByte = Integer.parseInt(cmdStr.substring(14,18), 16);
						return State.PREPARE_OK;
					}else{
						counter = 0;
					}
					try {
						Thread.sleep(1000);
					}catch (Exception e) {
						retry--;
					}
					if(retry<10){
						continue;
					}
					return State.PREPARE_NOT_OK;
				}else if(counter<40){
					continue;
				}
				return State.PREPARE_NO_CONNECT;
			}
			return State.EXIT_OK;
		}
		/**
		 * Segment count rounds up: 100 total bytes in 32-byte segments gives 100/32+1 = 4
		 * segments, indexed 0 to 3. Each index is requested as two hex digits ("00", "01") at
		 * ticks 2, 7, 12 and so on until the matching reply comes.
		 */
		private State UploadData(int segmentByte,int totalByte,String short_address){
			int segmentCounter = 0;
			int counter = 0;
			int total_counter;
			if(totalByte%segmentByte!=0){
				total_counter = totalByte/segmentByte+1;
			}else {
				total_counter = totalByte/segmentByte;
			}
			String segmentCounterStr;
			ir_data = "";
			while ( flag) {
				segmentCounterStr = Integer.toHexString(segmentCounter);
				if(segmentCounterStr.length()<2){
					segmentCounterStr = "0" + segmentCounterStr;
				}
				if((counter%5)==2){
					app.getCtrlZigBee().sendOther(-1, short_address, "13", "13", segmentCounterStr);
				}
				try {
					Thread.sleep(100);
				}catch (InterruptedException e) {
					counter--;
				}
				counter++;
				if (message != null) {
					cmdStr = message;
					message = null;
					// A reply for another segment is dropped without resetting the tick count, so
					// the 4 s timeout still runs.
					if(!cmdStr.substring(6,12).equals("1393"+segmentCounterStr))continue;
					// A matching reply restarts the timeout for the next segment.
					counter = 0;
					if(segmentCounter!=total_counter-1){
						// Middle segments give at most segmentByte*2 hex chars after offset 12.
						// The last segment gives the rest, trimmed to totalByte*2 chars; 100 bytes
						// gives 200 chars. Data that comes up short fails startItem's check.
						ir_data +=cmdStr.substring(12,Math.min(cmdStr.length(),12+segmentByte*2));
						segmentCounter++;
						continue;
					}else{
						ir_data += cmdStr.substring(12);
						ir_data = ir_data.substring(0, Math.min(ir_data.length(), totalByte*2));
						return State.UPLOAD_FINISH;
						
					}
				}else if(counter<40){
					continue;
				}
				// A null ir_data marks the row as having no data, so run() does not save it.
				ir_data = null;
				return State.UPLOAD_WAIT_DATA_OVERTIME;
			}
			return State.EXIT_OK;
		}
		/**
		 * Takes the code id and device address from the current row, then prepares and uploads.
		 * The check passes only when the lowercased result of CRC16M.getBufHexStr on all but the
		 * last two bytes starts with the whole ir_data; for 100 bytes it is computed over the
		 * first 196 characters. States other than PREPARE_OK are returned unchanged.
		 */
		private State startItem(){State returnState = State.EXIT_OK; 
			ir_id = cursor.getString(cursor
					.getColumnIndexOrThrow("action_order"));
			shortAddress = cursor.getString(cursor
					.getColumnIndexOrThrow("device_adress"));
			returnState = PrepareUpload(ir_id, shortAddress);
			if(returnState == State.PREPARE_OK){
				returnState = UploadData(segmentByte, totalByte, shortAddress);
				if(returnState==State.UPLOAD_WAIT_DATA_OVERTIME){
					returnState = State.UPLOAD_WAIT_DATA_OVERTIME;
				}else if(ir_data.length()<totalByte*2){
					returnState = State.UPLOAD_CHECK_NOT_OK;
				}else{
					String addCRC;
					try {
						addCRC = CRC16M.getBufHexStr(ir_data.substring(0, (totalByte-2)*2));
					} catch (Exception e) {
						return State.UPLOAD_CHECK_NOT_OK;
					}
					if(addCRC.toLowerCase().startsWith(ir_data))returnState = State.UPLOAD_CHECK_OK;
					else returnState = State.UPLOAD_CHECK_NOT_OK;
				}
				return returnState;
			}
			return returnState;
		}
		@Override
		public void run() {
			threadRunning = true;
			// Each row gets up to three attempts, with a 1 s pause before each retry. A row is
			// saved after its attempts end, whether or not the check passed, unless it gave no data
			// or the user left.
			int retrytime = 3;
			// With zero rows the loop never runs, so the percentage division is never reached.
			bar_max = cursor.getCount();
			while (cursor.moveToNext()) {
				retrytime = 3;
				// Cleared so that a row whose upload never starts counts as having no data.
				ir_data = null;
				while (retrytime!=0) {
					switch (startItem()) {
					case PREPARE_NOT_OK:
					case PREPARE_NO_CONNECT:
						retrytime--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							
						}
						sendMsgToHandler("没准备好或无连接，重试"+(3-retrytime));
						break;
					case UPLOAD_WAIT_DATA_OVERTIME:
						retrytime--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							
						}
						sendMsgToHandler("等待上载数据请求超时，重试"+(3-retrytime));
						break;
					case UPLOAD_CHECK_OK:
						retrytime = 0;
						sendMsgToHandler("上载数据校验成功！！");
						break;
					case UPLOAD_CHECK_NOT_OK:
						retrytime--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							
						}
						sendMsgToHandler("上载数据校验失败，重试"+(3-retrytime));
						break;
					default:
						retrytime = 0;
						sendMsgToHandler("不可能发生！！");
						break;
					}
					//没收到数据，重发命令，收到，正常保存，进度条走+1
				}
				try {
					try {
						// Keys are numbered in saved order: action_order0/ir_data0,
						// action_order1/ir_data1, and so on.
						if (flag && ir_data != null) {
							jsonObject.put("action_order"
									+ String.valueOf(num), cursor.getString(cursor
									.getColumnIndexOrThrow("action_order")));
							jsonObject.put("ir_data"
									+ String.valueOf(num), ir_data);
							num++;
						}
						// Counts every row handled, saved or not, so the bar reaches 100 when the
						// cursor is done.
						bar_progress++;
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					sendMsgToHandler("保存数据异常");
				}
				Message msg = new Message();
				// Percentage of rows handled: 3 of 8 gives 37.5, stored as 37. handleMessage is
				// called directly, not sent through the queue.
				float temptemp = (float) bar_progress / bar_max*100;
				msg.arg1 = (int)temptemp;
				msg.what = 1;
				handler_bar.handleMessage(msg);
			}
			try {
				// Writes the final count and stores the whole JSON object in the bound column by
				// device_id, then shows the close button.
				jsonObject.put("num", num);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 将json数据存入数据库
			String sql = "Update device set bound = "
					+ DatabaseUtils.sqlEscapeString(jsonObject.toString()) + " where device_id = "
					+ dev.getDevice_id();

			app.getDb().execSql(sql);
			sendMsgToHandler("finish");
			threadRunning = false;

		}
		
	}

	/**
	 * A message with what 1 sets the bar to the percentage carried in arg1.
	 */
	private Handler handler_bar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					bar.setProgress(msg.arg1);
					break;
			}
		}
	};
}
