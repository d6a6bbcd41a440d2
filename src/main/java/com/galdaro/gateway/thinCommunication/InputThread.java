/*
 * Reads one gateway socket, splits the incoming bytes into frames and acts on each, while a timer
 * drops the connection when heartbeats stop. The reader thread hex-encodes whatever bytes are
 * available and queues the string. The inner Segmentation_Frame_Data thread joins the chunks, cuts
 * out complete "b050…23" frames and hands each valid one to analysisMsg. A registration frame
 * binds this connection to a gateway id in OutputThreadMap, heartbeat frames are answered through
 * the paired OutputThread, and frames of other target types go to the app's device handler as
 * JSON. closeSocket stops the reader, the frame thread, the timer and the paired writer together.
 */
package com.galdaro.gateway.thinCommunication;

import android.content.Intent;
import android.util.Log;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;


public class InputThread extends Thread {
	private Socket socket;
	private String msgString;
	private boolean isStart = true;
	private  boolean isMsgQueueStart = true;
	private InputStream inStream = null;

	private Segmentation_Frame_Data Frame_thread = null;


	private App app;
	/**
	 * Stays -1 until a registration frame matches a known MAC; closeSocket and the device JSON use
	 * it.
	 */
	private int thinId = -1;
	private OutputThread outThread;
	private OutputThreadMap outThreadMap;
	/**
	 * Heartbeat ticks allowed without a heartbeat frame; at one tick per 5 s that is about 25 s.
	 */
	private static int HEART_BEAT_LOAT_MAX = 5;
	private int heartBeatNum = HEART_BEAT_LOAT_MAX;
	private Timer heartBeatTimer = null;
	private TimerTask heartBeaTimerTask = null;

	/**
	 * Hex chunks passed from the reader to the frame thread; offer drops chunks once 50 are
	 * waiting.
	 */
	private  ArrayBlockingQueue<String> msgQueue;
	
	private final int STATE_0 = 0 ;
	private final int STATE_1 = 1 ;
	private final int STATE_2 = 2 ;
	private final int STATE_3 = 3 ;
	private final int STATE_4 = 4 ;
	private final int STATE_5 = 5 ;
	private final int STATE_6 = 6 ;
	private final int STATE_7 = 7 ;

	/**
	 * Starts the heartbeat timer at once, so the countdown runs even before start() is called.
	 */
	public InputThread(Socket socket, OutputThread out, App app,
			OutputThreadMap outThreadMap) {

		this.socket = socket;
		this.outThread = out;
		this.outThreadMap = outThreadMap;
		this.app = app;
		msgQueue = new ArrayBlockingQueue<String>(50);

		try {
			inStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		HeartbeatTimerunner();
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	@Override
	public void run() {
	
		try {
			Frame_thread = new Segmentation_Frame_Data() ;
			Frame_thread.start() ;
			isMsgQueueStart = true ;
			// isStart is cleared by closeSocket or by OutputThreadMap.remove; the loop then ends
			// and the socket is closed below.
			while (isStart) {
				if (inStream == null) {
					if (!socket.isClosed()) {
						closeSocket();
					}
					return ;
				}
				
				try {
					readMessage();
				} catch (ClassNotFoundException e) {
					if (!socket.isClosed()) {
						closeSocket();
					}
					e.printStackTrace();
				} catch (InterruptedException e){
					if (!socket.isClosed()) {
						closeSocket();
					}
					e.printStackTrace();
				}
				sleep(1);
			}
			if (!socket.isClosed()) {
				closeSocket();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!socket.isClosed()) {
				closeSocket();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops the paired writer and removes the map entry only while it still points to this writer,
	 * so a newer connection registered for the same id stays. Interrupting the frame thread wakes
	 * it from take() so it can see isMsgQueueStart is false and exit.
	 */
	public void closeSocket() {

		outThread.setStart(false);

		if (outThreadMap.getById(thinId) == outThread) {
			outThreadMap.remove(thinId);
		}

		isMsgQueueStart = false ;
		isStart = false;
		if (inStream != null) {
			try {
				inStream.close();
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (heartBeaTimerTask != null) {
			heartBeaTimerTask.cancel();
			heartBeaTimerTask = null;
		}
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
		}
		if (Frame_thread != null) {
			Frame_thread.interrupt();
		}

	}

	/**
	 * Polls available() after 10 ms and reads only what is already buffered, so one frame can
	 * arrive split across several chunks or joined with others; the frame thread rejoins them.
	 */
	public void readMessage() throws IOException, ClassNotFoundException,
			InterruptedException {
		sleep(10);
		int count = inStream.available();
		if (count == 0)
			return;
		byte[] buff = new byte[count];
		inStream.read(buff);

		msgString = com.ixdavo.uart.Hex.encodeHexStr(buff);
		if (msgString != null) {
		
			Log.v("Discovery", "tcp input getDataType1:" + msgString);
			// Lowercasing happens in the frame thread, so the case used by Hex.encodeHexStr does
			// not matter to the parser.
			msgQueue.offer(msgString);
		}

	}

	/**
	 * data holds "b050", the length byte, then the body: the first body byte is the target type,
	 * the second the command. Target types 27 and 28 are handled here. Any other target type is
	 * forwarded whole to the device handler, while an unknown command under 27 or 28 is ignored.
	 */
	private void analysisMsg(String allData, String data) {
		String targetLen = StringUtil.subStr(data, 6, 8);
		String dataType = StringUtil.subStr(data, 8, 10);
		int targetType = StringUtil.to10(targetLen);
		int dataTypeNum = StringUtil.to10(dataType);

		switch (targetType) {
		case 27 :
		case 28:
			if (0x02 == dataTypeNum) {
				// The six bytes after the command are the MAC looked up in the database; an
				// unknown MAC closes the connection.
				String mac = StringUtil.subStr(data, 10, 22);
				this.thinId = app.getDb().getThinGatewayWithMac(mac);
				if (thinId != -1) {
					outThreadMap.add(thinId, outThread, this);
					app.getDb().setThinGatewayStatus(thinId, 1);
					app.setList_thin_gateway(app.getDb().getListThinGateway(
							null, 0));
					resolve("thin_statechangge");
					Log.v("Discovery", "add to outThreadMap success");
				} else {
					closeSocket();
				}

			}else if (0x09 == dataTypeNum) {
				// Any heartbeat refills the countdown. The reply echoes the target type with
				// command 0x89, e.g. "1b89" becomes "b050041b89" plus what CRC16M.getBufHexStr
				// appends.
				heartBeatNum = HEART_BEAT_LOAT_MAX;
				if (thinId != -1) {
					OutputThread out = outThreadMap.getById(thinId);
					String action = null;
					try {
					    if (targetType == 0x1b) 
						      action = CRC16M.getBufHexStr(CommandDataEncapsulation.strLength("1b89"));
						else if(targetType == 0x1c )
                              action = CRC16M.getBufHexStr(CommandDataEncapsulation.strLength("1c89"));   
						out.setMessage(action);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (0x84 == dataTypeNum) {
				// Eight bytes after the command are broadcast behind the prefix that names the
				// version kind.
				String com3 = StringUtil.subStr(data, 10, 26);
				resolve("soft_ver"+com3);
			} else if (0x85 == dataTypeNum) {
				String com4 = StringUtil.subStr(data, 10, 26);
				resolve("hard_ver"+com4);
				    		}
				break;
 
		default:
			Log.e("getMsgfromThin", allData);		
			app.getHandlerDev().putMsg(createJsonMsg(thinId, allData));
		
			break;
		}

	}
	


	public synchronized String createJsonMsg(int id, String data) {
	
		JSONObject jo = new JSONObject();
		try {
			jo.put("Id", id);
			jo.put("Data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
return jo.toString();
	}

	/**
	 * Ticks after 1 s, then every 5 s. While the count is above zero, each tick decrements it and
	 * marks the gateway online in the database if the list shows it offline. Once the count is
	 * zero, the next tick marks it offline, refreshes the list, broadcasts and closes the socket.
	 * If the id is not in the list, the tick that reaches zero goes straight to the offline
	 * branch.
	 */
	private void HeartbeatTimerunner() {

		heartBeatTimer = new Timer();

		heartBeaTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (heartBeatNum > 0) {
					Log.i("Discovery", "thinId:" + thinId + " heartBeatNum:"
							+ heartBeatNum);

					heartBeatNum--;
					ThinGatewayBean thin_gw;
					for (int i = 0; i < app.getList_thin_gateway().size(); i++) {
						thin_gw = app.getList_thin_gateway().get(i);
						if (thin_gw.getThin_id() == thinId) {
							if (thin_gw.getStatus() == 0) {
								app.getDb().setThinGatewayStatus(thinId, 1);
								resolve("thin_statechangge");
							
							}
							return;
						}
					}
				}
				if (heartBeatNum == 0) {
						app.getDb().setThinGatewayStatus(thinId, 0);
						app.setList_thin_gateway(app.getDb().getListThinGateway(
							null, 0));
						resolve("thin_statechangge");				
					if (!socket.isClosed())
						closeSocket();
				}

			}
		};

		heartBeatTimer.schedule(heartBeaTimerTask, 1000, 5 * 1000);

	}

	/**
	 * Every state change and version report reaches listeners through this one broadcast action
	 * with the text in the "message" extra.
	 */
	public void resolve(String body) {
		Intent i = new Intent("com.galdaro.ComMessagePush.action") ;
		i.putExtra("message", body) ;
		app.sendBroadcast(i);
	}

	// Reassembles "b050"-framed, "23"-terminated frames from the queued hex chunks
	private  class Segmentation_Frame_Data extends Thread
	{
		@Override
		public void run() {
	
			// Positions are indexes into the hex string, two characters per byte. A frame with
			// length byte L spans 8+2L characters: "b050", two length digits, 2L body digits, then
			// "23".
			int current_state = STATE_1 ;
			String Str1_Frame_Data = "" ;
			String getdata ;
			String datalenth_str ;
			int PLACEOF_B0 = -1, datalenth = -1;
			int PLACEOF_B050 = -1;
			String Getdata = "" ;
			String msg = "" ;
			while(isMsgQueueStart)
			{
				try {
					msg = msgQueue.take();
					getdata = msg.toLowerCase(Locale.getDefault()) ;
					if(getdata != null)
					{
						Str1_Frame_Data = Str1_Frame_Data.concat(getdata) ;
						if(Str1_Frame_Data.length() >6)
						{
							// Runs while more than a header's worth of data is buffered. Steps
							// that need more data either trim the buffer below that size or pass
							// through STATE_0, which breaks out to wait for the next chunk.
							while(Str1_Frame_Data.length() >6)
							{
								if(current_state == STATE_0)
								{
									current_state = STATE_1 ;
									break ;
								}
								else
								{
									switch (current_state) {
									case STATE_1:
										// With no "b0" anywhere the whole buffer is garbage and is
										// discarded.
										PLACEOF_B0 = Str1_Frame_Data.indexOf("b0") ;
										if(PLACEOF_B0 == -1)
										{
											Str1_Frame_Data = "" ;
										}else {
											current_state = STATE_2 ;
										}
										break;
									case STATE_2:
										if(Str1_Frame_Data.length() - PLACEOF_B0 >= 4)
										{
											PLACEOF_B050 = Str1_Frame_Data.indexOf("b050") ;
											// The first "b050" must start at the first "b0".
											// Otherwise that "b0" is skipped and the search
											// restarts after it.
											if(PLACEOF_B050 == PLACEOF_B0)
											{
												current_state = STATE_3 ;
											}else {
												Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B0+2) ;
												current_state = STATE_1 ;
											}
										}
										else {
												Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B0) ;
												current_state = STATE_1 ;
										}
										break ;
										
									case STATE_3:
										if(Str1_Frame_Data.length() - PLACEOF_B050 >= 6)
										{
											datalenth_str = Str1_Frame_Data.substring(PLACEOF_B050 + 4, PLACEOF_B050 + 4 + 2) ;
											datalenth = StringUtil.to10(datalenth_str) ;
											// Accepts 1 to 64 body bytes; e.g. "b05004" gives L=4
											// and a 16-character frame. Other values skip past
											// this "b050".
											if(datalenth <= 64&& datalenth != 0)
											{
												current_state = STATE_4 ;
											}
											else {
												Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B050+4) ;
												ShowMsg.LOGMSG("thin_InputThread", "\u6570\u636e\u957f\u5ea6\u4e0d\u7b26\u5408\u89c4\u5219\uff1a" + datalenth);
												current_state = STATE_1 ;
											}
										}
										else
										{
											Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B050) ;
											current_state = STATE_1 ;
										}
										break ;
									case STATE_4:
										// The buffer is kept unchanged and parsing restarts from
										// STATE_1 once another chunk arrives.
										if(Str1_Frame_Data.length() >= (PLACEOF_B050+8+datalenth*2))
										{
											current_state = STATE_5 ;
										}else {
											ShowMsg.LOGMSG("thin_InputThread","\u5e27\u5c3e\u8d8a\u754c\u5728\u53bb\u8bfb\u4e00\u6b21") ;
											current_state = STATE_0 ; datalenth = -1 ;
										}
										break ;
									case STATE_5:
										// For L=4 the terminator is read at offsets 14 to 16 after
										// "b050".
										String String_0x23 = Str1_Frame_Data.substring(PLACEOF_B050+6+datalenth*2, PLACEOF_B050+8+datalenth*2) ;
										if(String_0x23.equals("23"))
										{
											current_state = STATE_6 ;
										}
										else
										{
											ShowMsg.LOGMSG("thin_InputThread","\u5e27\u6570\u636e\u4e0d\u5b8c\u6574") ;
											Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B050+4) ;
											current_state = STATE_1 ;
										}
										break ;
									case STATE_6:
											Getdata = Str1_Frame_Data.substring(PLACEOF_B050, PLACEOF_B050+8+datalenth*2) ; 
										try {
											if(CommandDataEncapsulation.validate(Getdata))
											{
												current_state = STATE_7 ; 
											}
											else {
												ShowMsg.LOGMSG("thin_InputThread", "\u5e27\u6570\u636e\u9519\u8bef"+Getdata);
												Getdata = "" ;
												// A frame that fails validate is dropped whole, not
												// rescanned from inside.
												Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B050+8+datalenth*2) ;
												current_state = STATE_1 ;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										break ;
									case STATE_7:
										// Removes only the frame just handled; bytes after it stay
										// for the next pass.
										analysisMsg(Getdata, Getdata) ;
										Str1_Frame_Data = Str1_Frame_Data.substring(PLACEOF_B050+8+datalenth*2) ;
										current_state = STATE_1;
										Getdata = "" ;
										PLACEOF_B050 = -1 ; PLACEOF_B0 = -1 ;
										break;
									}
								}
							}
						}
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt from closeSocket lands here; the while test then sees
					// isMsgQueueStart false and the thread ends.
					current_state = STATE_0 ;
				}
				
			}
		
		};
		
	}
}
