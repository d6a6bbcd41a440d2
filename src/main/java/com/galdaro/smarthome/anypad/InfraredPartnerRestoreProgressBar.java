/*
 * Restores stored infrared codes to an infrared partner device over ZigBee while showing progress.
 * onCreate reads the device's bound JSON from the local database into two parallel lists: action
 * ids and hex-encoded code data. It then starts a DownLoadIRData worker that sends each item in
 * turn, first a prepare request, then segments served as the device asks for them. Device replies
 * arrive through a broadcast receiver into the shared message field, which the worker polls and
 * clears. Status text and progress reach the views through two Handlers, and clearing the shared
 * flag on exit or destroy stops the worker's polling loops.
 */
package com.galdaro.smarthome.anypad;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.smarthome.anypad.InfraredPartnerBackupProgressBar.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfraredPartnerRestoreProgressBar extends Activity implements View.OnClickListener{

	private Button btn_gateway_exit;
	private Button btn_start;
	private TextView tv_dev_update;
	private TextView tv_repair_dev;
	/**
	 * Single-slot mailbox: the receiver fills it only while it is null, and the worker reads it
	 * and sets it back to null, so a reply arriving before the previous one is consumed is
	 * dropped.
	 */
	private String message = null;
	private boolean threadRunning = false;
	private ProgressBar bar;
	private Thread thread;
	private JSONObject jsonObject = new JSONObject();
	private int num = 0;
	private int bar_progress = 0;
	private int bar_max;
	private App app;
	private LocalDatabaseHold db = MainActivity.mdb;
	private DeviceBean dev;
	
	/**
	 * Parallel lists filled in onCreate; index i of ir_ids is the action order and index i of
	 * ir_datas is its hex code string.
	 */
	private List<String> ir_datas = new ArrayList<String>();
	private List<String> ir_ids = new ArrayList<String>();
	/**
	 * The item currently being sent; run sets both before each startItem call.
	 */
	private String ir_data;
	private String ir_id;
	
	private Sdcardrw file_data;
	private String themeID;
	
	/**
	 * Status strings go through the handler so the text view is updated on the main thread; the
	 * string "finish" is treated specially there.
	 */
	private void sendMsgToHandler(String s){
		Message msg = new Message();
		msg.obj=s;
		handler.sendMessage(msg);
	}
	
	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal, e.g. a'b becomes
	 * a''b; null stays null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		file_data = new Sdcardrw();
		file_data.init(InfraredPartnerRestoreProgressBar.this);
		// The theme must be applied before super.onCreate and setContentView so the inflated views
		// use it; "blue" selects the blue style and layout, while null or "green" selects the
		// default ones.
		themeID = file_data.readSDFile("Mythemefile");
		if(themeID == null)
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
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(themeID == null)
		{
			setContentView(R.layout.infrared_partner_progress);
		}
		else if(themeID.equals("green"))
		{
			setContentView(R.layout.infrared_partner_progress);
		}
		else if(themeID.equals("blue"))
		{
			setContentView(R.layout.infrared_partner_progress_blue);
		}
        
        dev = (DeviceBean) getIntent().getSerializableExtra("dev");
        
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdaro.ComMessagePush.action");
		registerReceiver(MsgReceiver, intentFilter);
		
		app = (App) this.getApplication();
		
		bar = (ProgressBar)this.findViewById(R.id.progress_bar);
		btn_start = (Button)this.findViewById(R.id.btn_start);
		
    	tv_dev_update = (TextView)this.findViewById(R.id.tv_dev_update);
    	tv_repair_dev = (TextView)this.findViewById(R.id.tv_repair_dev);
    	btn_gateway_exit = (Button)this.findViewById(R.id.btn_gateway_exit);
    	btn_gateway_exit.setOnClickListener(this);
    	btn_start.setOnClickListener(this);
    	btn_start.setVisibility(View.INVISIBLE);
    	
    	tv_dev_update.setText("红外伴侣还原");
    	tv_repair_dev.setText("正在还原红外伴侣...");

        String data;
		// The bound column holds JSON with "num" and, for each i below it, "action_order"+i and
		// "ir_data"+i; e.g. num "2" yields two entries in each list.
		data = app.getDb().getbound("select bound from device where device_adress ='"+escapeSqlLiteral(dev.getDeviceAdress())+"'");
		if(data != null)
		{
			try {
				jsonObject = new JSONObject(data);
				String number = jsonObject.getString("num");
				num = Integer.valueOf(number);
				for (int i = 0; i < num; i++) {
					String actionOrder = jsonObject.getString("action_order" + String.valueOf(i));
					String irdata = jsonObject.getString("ir_data" + String.valueOf(i));
					ir_datas.add(irdata);
					ir_ids.add(actionOrder);
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
	        thread = new Thread(new DownLoadIRData(dev.getDeviceAdress()));
	        thread.start();
		}
		else
		{
			sendMsgToHandler("数据库设备信息缺失");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_gateway_exit:
			// Clearing flag makes the worker's polling loops return EXIT_OK instead of waiting out
			// their timeouts.
			flag = false;
			InfraredPartnerRestoreProgressBar.this.finish();
			break;
		case R.id.btn_start:
			InfraredPartnerRestoreProgressBar.this.finish();
			break;
		}	
	}
	
	/**
	 * Sends every stored item to the device at shortAddress, retrying failed items, and reports
	 * status and progress.
	 */
	public class DownLoadIRData implements Runnable{
		private final String shortAddress;
		private Bundle extras = new Bundle();
		private int itemCount = 0;
		private int totalByte;
		private int segmentByte;
		private String cmdStr;

		public DownLoadIRData(String shortAddress) {
			super();
			this.shortAddress = shortAddress;
		}
		
		private int successCount = 0;
		private void sendMsgToHandler(String s){
			Message msg = new Message();
			msg.obj=s;
			handler.sendMessage(msg);
		}
		/**
		 * Deletes the action rows of each jd row belonging to this device, then the jd rows
		 * themselves; errors from each delete are ignored.
		 */
		private int deleteOldData(){
			Cursor tempCursor;
			tempCursor = db.rawQuery("select * from device where device_adress='shortAddress'".replace("shortAddress", escapeSqlLiteral(shortAddress)),null);
			tempCursor.moveToNext();
			Cursor jdCursor = db.rawQuery("select * from jd where jd_device='device_id'".replace("device_id", escapeSqlLiteral(tempCursor.getString(tempCursor.getColumnIndexOrThrow("device_id")))),null);
			while(jdCursor.moveToNext()){
				try {
					db.execSQL("delete from action where jd_id='"+escapeSqlLiteral(jdCursor.getString(jdCursor.getColumnIndexOrThrow("jd_id")))+"'",null);
				} catch (Exception e) {}
			}
			try {
				db.execSQL("delete from jd where jd_device='"+escapeSqlLiteral(tempCursor.getString(jdCursor.getColumnIndexOrThrow("device_id")))+"'",null);
			} catch (Exception e) {}
			return 0;
		}
		private int restoreDataBase(){
			return 0;
		}
		/**
		 * The length passed is in bytes at two hex characters each, e.g. a 600-character code is
		 * 300 bytes.
		 */
		private State startItem() {
			sendMsgToHandler(ir_id);
			
			State returnState = PrepareDownload(ir_id, ir_data.length()/2);
			if(returnState == State.PREPARE_OK){
				returnState = DownladAndRestoreData(this.segmentByte, shortAddress);
			}
			return returnState;
		}

		/**
		 * Pads the hex byte count to four digits, e.g. 300 is "12c" and becomes "012c", and
		 * appends it to the id in the prepare command.
		 */
		private State PrepareDownload(String ir_id, int lengthByte) {
			State returnState;
			int counter = 0;
			int checkTime = 0;
			String byteLengthStr = Integer.toHexString(lengthByte);
			switch (byteLengthStr.length()) {
			case 1:
				byteLengthStr = "000"+byteLengthStr;
				break;
			case 2:
				byteLengthStr = "00"+byteLengthStr;
				break;
			case 3:
				byteLengthStr = "0"+byteLengthStr;
				break;
			case 4:
				break;
			default:
				break;
			}
			while(flag){
				// Each pass sleeps 100 ms, and the prepare command is resent when counter is 2, 7,
				// 12 and so on, about every half second.
				if(counter % 5 == 2){	
					sendMsgToHandler("发送下载准备\n");
					app.getCtrlZigBee().sendOther(-1, shortAddress, "13", "10", ir_id+byteLengthStr);
				}
				counter++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					counter--;
				}
				if(message!=null){
					cmdStr = message;
					message = null;
					checkTime++;
					// A reply with this prefix means ready; characters 10 to 14, read as hex, give
					// the segment size in bytes used for the download.
					if(cmdStr.startsWith("b0500a1390")){
						returnState = State.PREPARE_OK;
						sendMsgToHandler("准备好\n");
						this.segmentByte = Integer.parseInt(cmdStr.substring(10, 14), 16);	
						this.totalByte = lengthByte;
						return returnState;
					}
					else{
						sendMsgToHandler("没准备好\n");
						// Each not-ready reply restarts the resend timing and waits a second; the
						// tenth one ends with PREPARE_NOT_OK.
						counter = 0;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							checkTime--;
						}
						if(checkTime<10){
							continue;
						}
						else{
							returnState = State.PREPARE_NOT_OK;
							return returnState;
						}
					}
				}
				else if(counter < 40){
					continue;
				}
				else{
					returnState = State.PREPARE_NO_CONNECT;
					return returnState;
				}
			}
			returnState = State.EXIT_OK;
			return returnState;
		}
		
		private State DownladAndRestoreData(int segmentByte, String short_address) {
			State returnState;
			String order;
			String dataRequest;
			int requestNumberInt;
			int counter = 0;
			int wholeSegment;
			// Rounds up, e.g. 300 bytes in 64-byte segments is 4 full segments plus 44 bytes, so 5
			// segments.
			if(this.totalByte%segmentByte == 0){
				wholeSegment = this.totalByte/segmentByte;
			}
			else{
				wholeSegment = this.totalByte/segmentByte+1;
			}
			while(flag){
				if(message!=null){
					cmdStr = message;
					message = null;
					// Characters 6 to 10 hold the command and 10 to 12 the request: "ff" means the
					// device's check passed, "fe" that it failed, and any other value is the hex
					// index of the segment it wants.
					order = cmdStr.substring(6, 10);
					if(order.equals("1391")){
						// Each request restarts the idle count, so the timeout only measures
						// silence between requests.
						counter = 0;
						dataRequest = cmdStr.substring(10,12);
						sendMsgToHandler("request:"+dataRequest+"\n");
						if(dataRequest.equals("ff")){
							returnState = State.DOWNLOAD_CHECK_OK;
							return returnState;
						}
						else if(dataRequest.equals("fe")){
							returnState = State.DOWNLOAD_CHECK_NOT_OK;
							return returnState;
						}
						else{
							requestNumberInt = Integer.parseInt(dataRequest, 16);
							// A segment before the last is cut as segmentByte*2 hex characters
							// from its offset, e.g. index 2 with 64-byte segments is characters
							// 256 to 384.
							if(requestNumberInt < wholeSegment-1){
								app.getCtrlZigBee().sendOther(-1, short_address, "13", "11", dataRequest+ir_data.substring(requestNumberInt*segmentByte*2, requestNumberInt*segmentByte*2+segmentByte*2));
							}
							else{
								// The last segment takes the rest and is padded with "0" to a full
								// segment, e.g. 88 remaining characters get 40 zeros to reach 128.
								String temp = ir_data.substring(requestNumberInt*segmentByte*2);
								StringBuffer zero=new StringBuffer();
								for(int i=0;i<segmentByte*2-temp.length();i++){
									zero.append("0");
								}
								app.getCtrlZigBee().sendOther(-1, short_address, "13", "11", dataRequest+temp+zero.toString());
							}
						}
					}
					else{	
						sendMsgToHandler(cmdStr+"\n");
						continue;
					}
				}
				else{
					// Forty idle polls of 100 ms, about four seconds without a request, end with
					// DOWNLOAD_WAIT_REQUEST_OVERTIME.
					counter++;
					if(counter <= 40){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							counter--;
							continue;
						}
					}
					else{
						returnState = State.DOWNLOAD_WAIT_REQUEST_OVERTIME;
						return returnState;
					}
				}
			}
			returnState = State.EXIT_OK;
			return returnState;
		}
		
		@Override
		public void run() {
			bar_max = ir_ids.size();
			threadRunning = true;
			if(!ir_ids.isEmpty()){
				sendMsgToHandler("找到"+ir_ids.size()+"条数据");
				
				int retrytime = 0;
				// ir_id and ir_data are the shared fields that startItem and the send methods
				// read, so they are set before each call.
				for(int i = 0;i<ir_ids.size();i++){
					ir_id = ir_ids.get(i);
					ir_data = ir_datas.get(i);
					State returnState = startItem();
					switch(returnState){
					case PREPARE_NOT_OK:
					case PREPARE_NO_CONNECT:
						// Failed states wait a second and repeat the same item by decrementing i;
						// after the fourth failure in a row, retrytime resets and the loop moves
						// to the next item.
						retrytime++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						if (retrytime > 3) {
							retrytime = 0;
							break;
						}
						i--;
						sendMsgToHandler("没准备好或无连接，重试" + retrytime);
						break;
					case DOWNLOAD_WAIT_REQUEST_OVERTIME:
						retrytime++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if (retrytime > 3) {
							retrytime = 0;
							break;
						}
						i--;
						sendMsgToHandler("等待下载数据段请求超时，重试" + retrytime);
						break;
					case DOWNLOAD_CHECK_OK:
						retrytime = 0;
						sendMsgToHandler("下载数据校验成功！！");
						break;
					case DOWNLOAD_CHECK_NOT_OK:
						retrytime++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
						if (retrytime > 3) {
							retrytime = 0;
							break;
						}
						i--;
						sendMsgToHandler("下载数据校验失败，重试" + retrytime);
						break;
					default:
						retrytime = 0;
						break;
					}
					// The count rises once per attempt, retries included; e.g. 3 attempts against
					// 4 items gives 75 percent.
					bar_progress ++;
					/**显示进度*/
					Message msg = new Message();
					float pro = ((float)bar_progress/(float)bar_max)*100;
					msg.arg1 = (int)pro;
					msg.what = 1;
					handler_bar.handleMessage(msg);
				}
				// "finish" makes the handler show btn_start, which closes the activity.
				sendMsgToHandler("finish");
				InfraredPartnerRestoreProgressBar.this.threadRunning = false;
			}
			else
			{
				sendMsgToHandler("没有找到红外码数据");
				InfraredPartnerRestoreProgressBar.this.threadRunning = false;
			}
		}
	}
	
	private Handler handler = new Handler() 
    {  
        @Override
        public void handleMessage(Message msg)  
        {
        	// Every message carries a String; "finish" shows the close button and anything else
        	// replaces the status text.
        	String strValue = (String) msg.obj;
        	if(strValue.equals("finish"))
        	{
        		btn_start.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		tv_repair_dev.setText(strValue);
        	}
        }
	};
	
	private Handler handler_bar = new Handler() 
    {  
        @Override
        public void handleMessage(Message msg)  
        {
        	switch(msg.what){
        	case 1:
        		bar.setProgress(msg.arg1);
        		break;
        	}
        }
	};
	
	private BroadcastReceiver MsgReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast is kept only if it starts with "rxData" and, once that prefix is cut,
			// has "1390" or "1391" at characters 6 to 10, and only while the slot is empty.
			if (message == null) {
				String tmpStr = intent.getStringExtra("message");
				if (tmpStr.startsWith("rxData")) {
					tmpStr = tmpStr.substring(6);
					if (tmpStr.substring(6, 10).equals("1390")
							|| tmpStr.substring(6, 10).equals("1391")) {
						message = tmpStr;
					}
				}
			}
		}
	};

	/**
	 * Read by the worker's loops; false makes them return EXIT_OK.
	 */
	private boolean flag = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate and stops the worker's loops.
		unregisterReceiver(MsgReceiver);
		flag = false;
	}
}
