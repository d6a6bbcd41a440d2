/*
 * Builds ZigBee control frames and hands them to the output thread map for a thin gateway chosen
 * by id. Each command method assembles a hex body. sendToZigbee then adds the "b050" header, a
 * length byte and the state bytes, appends the CRC through CRC16M, sends the frame and offers it
 * to a bounded queue. A thread started by the constructor drains that queue and makes sure the
 * shared single-fire monitor list has an entry for each device of a single-fire type that a frame
 * addresses. The class is a lazily created singleton, and both send paths run under the instance
 * lock.
 */
package com.galdaro.gateway.zigbee.dao.impl;

import android.util.Log;

import com.galdaro.gateway.bean.DeviceBean;
import com.galdaro.gateway.bean.SceneBean;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.single_fire.bean.List_single_fire_monitor;
import com.galdaro.gateway.single_fire.bean.Single_fire_monitor;
import com.galdaro.gateway.single_fire.bean.thin_wire;
import com.galdaro.gateway.thinCommunication.OutputThreadMap;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.gateway.zigbee.dao.CtrlZigbeeDao;
import com.galdaro.smarthome.anypad.App;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class CtrlZigbeeDaoImpl implements CtrlZigbeeDao {
	private static CtrlZigbeeDaoImpl CtrInstance = null;
	/* 广播地址对应取值 0xFF 0XFF */
	private final String ADRESS = "FFFF";
	/* 状态地址 */
	private final String SEND_STATE = "0200";
	/**
	 * ctrlScene and ctrlJD pass this value as the thin id instead of a specific gateway's id.
	 */
	private int SEND_MSG2_ALL_OF_THE_THIN_GATEWAY = -1;// 用于描述群控和场景
	/* 系统信息 */
	private App app;
	private static OutputThreadMap outThreadMap;
	/**
	 * Holds at most 40 frames. Because sendToZigbee uses offer, frames are dropped from the check
	 * when the queue is full rather than blocking the sender.
	 */
	private ArrayBlockingQueue<thin_wire> is_singl_f_esend_msg_array_block_queue;
	/**
	 * Starting the checker here means each constructed instance owns one draining thread.
	 */
	private CtrlZigbeeDaoImpl(App app) {
		this.app = app;
		is_singl_f_esend_msg_array_block_queue = new ArrayBlockingQueue<thin_wire>(
				40);
		 checkSinglefirethred  checksinglefirethred =  new checkSinglefirethred ();
		 checksinglefirethred.start();
	}

	class checkSinglefirethred extends Thread{
		public void run(){
			while(true){
				thin_wire mthin_wire = new thin_wire();
				try {
					// take blocks until a frame arrives; an interrupt while waiting ends the
					// thread through the catch below.
					mthin_wire = is_singl_f_esend_msg_array_block_queue.take();
					if(mthin_wire!=null){
					// If building the frame threw before the CRC step, the frame is queued with a
					// null action and is skipped here.
					if(mthin_wire.getAction()==null || mthin_wire.getAction().equals(""))
					{
						Thread.sleep(10);
						continue;
					}
					}else
					{
						
						Thread.sleep(10);
						continue;
					}
					
					boolean founddevins_fires = false;
			         // Chars 6–8 and 8–10 are the first two body bytes after header and length;
			         // the command methods put the opcode second, e.g. "01" open, "02" close, "03"
			         // stop, "0a" value.
			         String cmd1Hex =  StringUtil.subStr(mthin_wire.getAction(), 6,8);
			         String cmd2Hex =StringUtil.subStr(mthin_wire.getAction(), 8,10);
			         // The address is lower-cased because it is compared with equals against
			         // stored device addresses below.
			         String short_adr = StringUtil.subStr(mthin_wire.getAction(), mthin_wire.getAction().length()-14, mthin_wire.getAction().length()-10);
			         short_adr=short_adr.toLowerCase();
			         String str_Ctrl_id  =app.getDb().getCtrl_idAddrByaddr(short_adr);
			         int dev_type=0;	                     
			             // An empty control id gives type 0, which fails the range test. A hex id
			             // such as "26" gives 38, which is a single-fire type.
			             if(!str_Ctrl_id.equals("")){
			            	 dev_type = Integer.parseInt(str_Ctrl_id,16); 
			             }else{
			            	 dev_type = 0;
			             }
			             // An empty second byte is read as 0, which passes the cmd2 < 0x80 test.
			             if(cmd2Hex.equals(""))cmd2Hex="0";
			             int cmd2=0;
			            	 cmd2=Integer.parseInt(cmd2Hex,16);
			         if(dev_type>0x24 && dev_type<0x2D)if(cmd2<0x80)//37~44为单火线设备的类型
			         {
                        String Ieee_addr = null;
                        // This lock guards the shared monitor list; each continue inside leaves
                        // the block and so releases it.
                        synchronized (List_single_fire_monitor.class) {
						    Log.v("Single_fire_monitor", "发送--单火线设备");
							if(app.objofsinglefire!=null)
							{
									for(DeviceBean devbean:app.getListDevs()){
										if(short_adr.equals(devbean.getDeviceAdress())){
											Ieee_addr = devbean.getDeviceIEAdress();
											break;
										}
									}
									// No device in app's list has this short address, so there is
									// no IEEE address to track and the frame is dropped.
									if(Ieee_addr==null){
										continue;
									}
									List<Single_fire_monitor> s_fires = app.objofsinglefire.getSingle_fire_monitor_list();
									for(Single_fire_monitor  Single_fire_monitor1:s_fires)
									{
										if(Single_fire_monitor1.getAddr_ieee().equals(Ieee_addr))
											{
												founddevins_fires = true;
												break;
											}
									}
									// Entries are keyed by IEEE address, so repeated commands add
									// one entry per device; a new entry starts with time_remains 5
									// and the frame's thin id.
									if(!founddevins_fires){
										Single_fire_monitor objofsinglefire_tmp = new Single_fire_monitor();
										objofsinglefire_tmp.setAddr_ieee(Ieee_addr);
										objofsinglefire_tmp.time_remains=5;
										objofsinglefire_tmp.setThin_id(mthin_wire.getThin_id());
										s_fires.add(objofsinglefire_tmp);
										app.objofsinglefire.setSingle_fire_monitor_list(s_fires);
									}
								}
							else
							{
								// Without a monitor object the frame is skipped and the
								// thread waits for the next one.
								continue;
							}
							}
					}
				} catch (InterruptedException e) {
					// Only InterruptedException is caught; any other exception in the loop, such
					// as parseInt on a non-hex id, also leaves run and ends the thread.
					return;
				}
			}
		}
	}
	
	/**
	 * The first call builds the instance and fetches the OutputThreadMap; later calls return that
	 * instance and ignore their app argument.
	 */
	public static CtrlZigbeeDaoImpl GetInstance(App app) {
		if (CtrInstance == null) {
			CtrInstance = new CtrlZigbeeDaoImpl(app);
			outThreadMap = OutputThreadMap.getInstance();
		}
		return CtrInstance;
	}

	private synchronized String strLength(String com2) {
		// 前四位为固定报文头部，第五六位为长度位
		String str = "b050";

		// Length is body bytes plus 4, e.g. a 10-digit body gives 5 + 4 = 9, written "09". An odd
		// final digit is dropped by the integer division.
		int l = com2.length() / 2 + 4;

		String s = Integer.toHexString(l);
		// Pads a one-digit length to two digits; 256 or more yields three digits, which padding
		// turns into four, e.g. 256 becomes "0100".
		if (s.length() != 2) {
			s = "0" + s;
		}
		str += s;
		str += com2 + SEND_STATE;
		return str;
	}

	/**
	 * 加报文头和校验后发送
	 */
   private synchronized void sendToZigbee(int thin_id, StringBuilder CtrlMsg) 
	{
		String action=null;
		String tmp_str=null;
		try {
			// If framing, CRC or sending throws, the error is only printed, and the frame is still
			// queued below with whatever tmp_str holds.
			action = strLength(CtrlMsg.toString());
			tmp_str = CRC16M.getBufHexStr(action);
			Log.e("sendMsg2thin", "发送给thin="+thin_id+", action ="+tmp_str);
			outThreadMap.sendMsg(thin_id, tmp_str);

		} catch (Exception e) {
			System.out.println(e.getMessage()+":error sendToZigbee"+tmp_str);
		}
		thin_wire mthin_wire = new thin_wire();
		mthin_wire.setThin_id(thin_id);
		mthin_wire.setAction(tmp_str);
		is_singl_f_esend_msg_array_block_queue.offer(mthin_wire);
	}
	/**
	 * 不加校验
	 */
	private synchronized void sendToZigbeewithoutcrc(int thin_id,StringBuilder CtrlMsg) {
		// The text is sent exactly as given, with no header, state bytes or CRC, and isn't queued
		// for the single-fire check.
		try {
			
			System.err.println("发送数据："+CtrlMsg.toString());
			Log.w("chen", "发送数据线程id = "+Thread.currentThread().getId());
			outThreadMap.sendMsg(thin_id,CtrlMsg.toString());
		} catch (Exception e) {

			System.out.println(e.getMessage()+":error sendToZigbee"+CtrlMsg);
		}

	}

	@Override
	public synchronized void openDev(DeviceBean dev) {
		// Body layout is command, opcode "01", device number, then the stored address. For example
		// "1a", "01", "01", "ab12" gives "1a0101ab12", framed as "b05009" + body + "0200" before
		// the CRC.
		StringBuilder ctrlstr = new StringBuilder();

		ctrlstr.append(dev.getDevice_com());
		ctrlstr.append("01");
		ctrlstr.append(dev.getDeviceNum());
		ctrlstr.append(app.getDb().getDeviceAddrByID(dev.getDevice_id()));

		sendToZigbee(
				dev.getThinId(),ctrlstr);
	}

	@Override
	public synchronized void stopDev(DeviceBean dev) {
		StringBuilder ctrlstr = new StringBuilder();
		ctrlstr.append(dev.getDevice_com());
		// Opcode "03" for stop; the layout matches openDev, and closeDev uses "02".
		ctrlstr.append("03");
		ctrlstr.append(dev.getDeviceNum());
		ctrlstr.append(app.getDb().getDeviceAddrByID(dev.getDevice_id()));
		sendToZigbee(dev.getThinId(),ctrlstr);
	}

	@Override
	public synchronized void closeDev(DeviceBean dev) {
		StringBuilder ctrlstr = new StringBuilder();
		ctrlstr.append(dev.getDevice_com());
		ctrlstr.append("02");
		ctrlstr.append(dev.getDeviceNum());
		ctrlstr.append(app.getDb().getDeviceAddrByID(dev.getDevice_id()));
		sendToZigbee(dev.getThinId(),ctrlstr);
	}

	@Override
	public synchronized void value(DeviceBean dev, String htex) {
		StringBuilder ctrlstr = new StringBuilder();
		ctrlstr.append(dev.getDevice_com());
		ctrlstr.append("0a");
		ctrlstr.append(dev.getDeviceNum());
		// The caller's hex value sits between the device number and the address, after opcode
		// "0a".
		ctrlstr.append(htex);
		ctrlstr.append(app.getDb().getDeviceAddrByID(dev.getDevice_id()));
		sendToZigbee(dev.getThinId(),ctrlstr);
	}

	@Override
	public synchronized void ctrlScene(SceneBean scene, String data) {
		StringBuilder MsgBuf = new StringBuilder();

		// Body is data, "00", the scene info and short address "FFFF", sent with the -1 thin id.
		MsgBuf.append(data);
		MsgBuf.append("00");
		MsgBuf.append(scene.getSceneInfo()); // sendcmd

		MsgBuf.append("FFFF"); // 短地址
		sendToZigbee(SEND_MSG2_ALL_OF_THE_THIN_GATEWAY,MsgBuf);
	}

	@Override
	public synchronized void safeDev(String dev, String data) {
	}

	@Override
	public synchronized void ctrlJD(String adress, String com, String data) {
		StringBuilder ctrlstr = new StringBuilder();

		// Fixed first byte "13", then command, data and address, sent with the -1 thin id.
		ctrlstr.append("13");
		ctrlstr.append(com);
		ctrlstr.append(data);
		ctrlstr.append(adress);
		sendToZigbee(SEND_MSG2_ALL_OF_THE_THIN_GATEWAY,ctrlstr);
	}

	@Override
	public synchronized void sendStr(int thinid, String str) {
		// The caller's text becomes the whole body; the header, state bytes and CRC are still
		// added.
		StringBuilder MsgBuf = new StringBuilder(str);
		sendToZigbee(thinid,MsgBuf);
	}

	@Override
	public synchronized void sendOhter(int thinid, String adr,
			String com1, String com2, String data) {
		StringBuilder ctrlstr = new StringBuilder();
		// The address goes last, as in the other command bodies.
		ctrlstr.append(com1);
		ctrlstr.append(com2);
		ctrlstr.append(data);
		ctrlstr.append(adr);

		sendToZigbee(thinid,ctrlstr);
	}

	@Override
	public void sendStrwithoutcrc(int thin_id, String str) {
		StringBuilder MsgBuf = new StringBuilder(str);
		sendToZigbeewithoutcrc(thin_id, MsgBuf);
		
	}
	@Override
	public synchronized void querydev(int thin_id, String ctrl_id, String command,
			String adress) {
		StringBuilder ctrlstr = new StringBuilder();
		ctrlstr.append(ctrl_id);
		ctrlstr.append(command);
		ctrlstr.append(adress);
		sendToZigbee(thin_id, ctrlstr);
	}

	@Override
	public void thinGwChangeReconnect(int thinID) {
		outThreadMap.reconnectThinGw(thinID);
	}

}
