/*
 * Discovers thin gateways and other gateways on the LAN over UDP port 25620. One socket both sends
 * and receives. A Timer broadcasts a framed discovery request 20 seconds after start and then
 * every 4 seconds, while the thread loop reads datagrams, splits them into b050-prefixed frames
 * and dispatches on their two command bytes. Frames with command 27 or 28 add thin gateways to the
 * app database or update them. A discovery broadcast from another device can stop this device's
 * own broadcasting and notify the main screen through its handler. The constructor starts the
 * thread.
 */
package com.galdaro.gateway.thinCommunication;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.util.Log;

import com.ixdavo.uart.Hex;
import com.galdaro.gateway.crc.CRC16M;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.ShowMsg;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 模块名称：瘦终端数据交互的UDPServer模块
 * 模块功能描述：监听瘦终端发过来的各种数据。
 */
public class UDPServer extends Thread 
{
	private final String SEND_STATE = "0200";// 0200是请求发送数据
	private App app;
	private byte[] msgBuffer;//消息数据缓存
	private static final String TAG = "Discovery";// Debug信息标志
	private static final int DISCOVERY_THIN_GW_PORT = 25620;// 瘦终端广播端口
	private Timer discoveryTimer;// 广播定时器
	private TimerTask discoveryTimerTask;// 广播任务
	private DatagramSocket mSocket;
	private static final int TIMEOUT_MS = 1000;
	private String mLocalIP;
	private String ipAddress;
	private String port;
	
	public UDPServer(App app)
	{
		this.app = app;
		msgBuffer =new byte[1024];
		//端口的两个字节，以十六进制字符串表示
		port = String.format("%02x", 53)+String.format("%02x", 51);
		if(NetworkTool.isWifi(app.getApplicationContext()))//判断是否连接了Wifi
		{
			mLocalIP = getwifi_ip(app);
		}
		else
		{
			mLocalIP=getLocalIpAddressV4();
		}
		if(null==mLocalIP||""==mLocalIP )
		{
			ipAddress="2001a8c0";
		}
		else
		{
			String[] ipAddressParts = mLocalIP.split("\\.");
			ipAddress="";
			for(int i=0; i<=3; i++){
				Integer integer = Integer.parseInt(ipAddressParts[3-i]); 
				String intStr = String.format("%02x", integer);
				ipAddress = ipAddress + intStr;
			}
		}
		start();
	}
	
	private String getwifi_ip(App app)
	{
		WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if it is off before the connection's address is read.
		if (!wifiManager.isWifiEnabled()) 
		{
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiinfo.getIpAddress();
		return intToIp(ipAddress);
	}
	
	private String intToIp(int i) 
	{
		// The int from WifiInfo keeps the first octet in its low byte, so bytes are read from low
		// to high: 0x0501A8C0 gives 192.168.1.5.
		return new StringBuilder().append(i&0xFF ).append(".").append((i >> 8) & 0xFF).append(".").append(
				(i >> 16) & 0xFF).append(".").append(i >> 24 & 0xFF).toString();
	}
	
	@Override
	public void run() 
	{
		try 
		{
			// If binding fails, for example because the port is taken, the thread returns without
			// starting the timer.
			mSocket = new DatagramSocket(DISCOVERY_THIN_GW_PORT);
			mSocket.setBroadcast(true);
			// The 1 s timeout keeps receive from blocking forever, so the loop can notice an
			// interruption.
			mSocket.setSoTimeout(TIMEOUT_MS);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		}
		// The timer sends on mSocket, so it is started only after the socket is bound.
		startDiscoveryTimer();
		while(!Thread.currentThread().isInterrupted())
		{
			try 
			{
				// IOExceptions other than timeouts are swallowed and the loop goes on.
				listenForResponses(mSocket);
			}
			catch (IOException e)
			{
				
			}
			try 
			{
				Thread.sleep(10);
			} 
			catch (InterruptedException e) 
			{
				// An interruption ends the loop; the timer is cancelled first, then the socket is
				// closed.
				break;
			}
		}
		stopDiscoverytimertask();
		mSocket.close();
	}
	
	private void sendDiscoveryRequest(DatagramSocket socket) throws IOException 
	{
		String com1="ff";
		String com2="01";
		
		// The address is read again on every send, so each broadcast carries the current IP and
		// ipAddress stays current for the own-broadcast check in typeByData.
		mLocalIP = getLocalIpAddressV4();
		if(null==mLocalIP||""==mLocalIP )
		{
			ipAddress="2001a8c0";
		}
		else
		{
			String[] ipAddressParts = mLocalIP.split("\\.");
			ipAddress="";
			for(int i=0; i<=3; i++){
				Integer integer = Integer.parseInt(ipAddressParts[3-i]); 
				String intStr = String.format("%02x", integer);
				ipAddress = ipAddress + intStr;
			}
		}
		/*命令+IP+端口*/
		StringBuilder sb = new StringBuilder();
		sb.append(com1);
		sb.append(com2);
		// The payload is ff, 01, eight hex digits of IP and four of port, 16 hex characters in
		// all.
		sb.append(ipAddress);
		sb.append(port);
		try 
		{
			// strLength wraps the payload in header, length byte and 0200, and the result passes
			// through CRC16M.getBufHexStr before it is turned into bytes; a 16-character payload
			// gets length 0c.
			String action = CRC16M.getBufHexStr(strLength(sb.toString()));
			// The buffer is sized in hex characters, twice what the bytes need; stringToHex
			// returns the count it actually filled.
			byte[] rxData = new byte[action.length()];
			int rxLength = CommandDataEncapsulation.stringToHex(action, rxData);
			// The packet goes to the broadcast address on the port this socket listens on, so this
			// device also receives its own request.
			if(rxLength!=0)
			{
				// 创建与发送方指定端口的数据包
				DatagramPacket packet = new DatagramPacket(rxData, rxLength, getBroadcastAddress(), DISCOVERY_THIN_GW_PORT);
				// 发送消息
				socket.send(packet);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static InetAddress getBroadcastAddress() throws IOException 
	{
	  return  InetAddress.getByName("255.255.255.255");
	}
	
	private void listenForResponses(DatagramSocket socket) throws IOException 
	{
		byte[] buf1;
		long startTime = System.currentTimeMillis();// 开始时间(毫秒)
		try 
		{
			// 接收的数据为byte数组
			DatagramPacket packet = new DatagramPacket(msgBuffer, msgBuffer.length);
			// Blocks for at most 1 s; a timeout is caught below and the method just returns.
			socket.receive(packet);// 返回来的数据 
			int len = packet.getLength();//返回的数据长度
			String s;
			if(len!=0)
			{
				buf1 = new byte[len];
				// msgBuffer is reused for every packet, so only its first len bytes belong to this
				// datagram.
				System.arraycopy(packet.getData(),0,buf1,0,len);// 去除数据中空的部分
				s=Hex.encodeHexStr(buf1);	
				 String ip = packet.getAddress().getHostAddress();
				 typeData(s, ip);
			}
		}
		catch(SocketTimeoutException e)
		{
			//接收超时
		}
   }
	
	
/**
 * 瘦网关发现定时器
 */
	public void startDiscoveryTimer()
	{
		discoveryTimer = new Timer();
		initializeDiscoveryTimerTask();
		// The first send is after 20000 ms, then one every 4000 ms.
		discoveryTimer.schedule(discoveryTimerTask, 20000, 4000);
	}
		/**
		 * These flags are written by the Timer's thread and read by this thread's loop, and
		 * volatile makes each write visible across the two threads.
		 */
		private volatile long UDP_START_TIME=0;
		private volatile String WHEN_UDP_START_DEV_IP="";
		/**
		 * Becomes true at the first timer run, so for about 20 s after start any foreign broadcast
		 * stops this device's broadcasting at once.
		 */
		private volatile boolean IS_UDP_BROAD_START=false;
/**
 * 瘦网关停止广播定时器
 */
	public void stopDiscoverytimertask()
	{
		if (discoveryTimer != null) 
		{
			discoveryTimer.cancel();
			discoveryTimer = null;
			// The flag is reset only when a timer existed, so a second call does nothing.
			IS_UDP_BROAD_START=false;
		}
		
	}
	
/**
 * 瘦网关发现广播发送任务
 */
	public void initializeDiscoveryTimerTask() 
	{
		discoveryTimerTask = new TimerTask() 
		{
			public void run() 
			{
				try 
				{
					Log.d(TAG, "send data");
					sendDiscoveryRequest(mSocket);
					UDP_START_TIME=System.currentTimeMillis();
					// The IP is stored again at every send, and typeByData compares it with the
					// current IP when a foreign broadcast arrives.
					WHEN_UDP_START_DEV_IP=NetworkTool.getLocalIpAddressV4();
					IS_UDP_BROAD_START=true;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		};
	}
	
	 /**
     * 拼接包头b050、一字节长度、数据和发送状态
     * @param str String
     * @return  String
     */
    private synchronized String strLength(String str)
	{
		// The length counts payload bytes plus 4: 16 hex characters give 8+4=12, written "c" and
		// padded to "0c".
		String temp=Integer.toHexString(str.length() / 2 + 4);
		if (temp.length()!= 2)
		{
			temp = "0" + temp;
		}
		return "b050" + temp + str+SEND_STATE;
	}
    
/**
 * 返回本地IP地址
 * @return IP地址
 */
	public static String getLocalIpAddressV4() 
	{
		try 
		{
			String ipv4 = "";
			// Returns the first non-loopback IPv4 address on any interface, "" if there is none,
			// and null if the interfaces cannot be listed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr .hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()&& InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))
					{
						ipv4 = inetAddress.getHostAddress().toString();
						return ipv4;
					}
				}
			}
			return ipv4;
		} 
		catch (SocketException ex)
		{
		}
		return null;
	}
	
	
	 /**
     * 处理接收到的为字符串的数据
     * @param data 被处理的字符串
     * @param ip 发送方IP地址
     */
	   private void typeData(String data,String ip) 
		 {
			if(data!=null)
			{
				data=data.toLowerCase(Locale.getDefault());
				// A datagram may hold several frames. Lowercasing lets uppercase hex still split
				// on b050, and the prefix is added back to each piece. The empty piece before a
				// leading b050 becomes just "b050" and is validated too.
				String[] strs=data.split("b050");
				for(String str:strs)
				{
					str="b050"+str;
					try 
					{
						if(CommandDataEncapsulation.validate(str))//有效性检测
						{
							typeByData(str,ip);//数据已补回b050前缀
				    	}
					}
					catch (Exception e) 
					{
						// A failure in one frame is logged, and the remaining frames are still
						// handled.
						ShowMsg.LOGMSG(TAG, "UDP Server解析数据："+str+"catch="+e);
					}
				}
			}
		 }
	   
	   
	   
	  /**
      * 根据command的确定/处理数据
      * @param data 
      */
	   	private void typeByData(String data,String ip) 
		{
	   		 // Characters 0-3 are the header and 4-5 the length, so 6-7 and 8-9 hold the two
	   		 // command bytes, e.g. ff and 01 in this class's own request.
	   		 String com1 = StringUtil.subStr(data,6,8);
	   		 String com2 = StringUtil.subStr(data,8,10);
	   		 int com1Num = StringUtil.to10(com1);
	   		 int com2Num = StringUtil.to10(com2);
	   		 switch (com1Num)
	   		 {
				case 27:
				case 28:
					// Command 129 carries a six-byte MAC at characters 10-21.
					if(129==com2Num)
					{
						String wifiMAC = StringUtil.subStr(data, 10, 22);
						
						// A known MAC only gets its IP updated; a new one is added as WiFi for 27
						// or Lan for 28.
						if(-1!=app.getDb().getThinGatewayWithMac(wifiMAC))
						{
							app.getDb().updateThinGateway(ip, wifiMAC);
						}
						else
						{
							if(com1Num==27)
							{
								app.getDb().addThinGateway("瘦网关-WiFi", 27, wifiMAC, ip,0);
							}
							else if(com1Num==28)
							{
								app.getDb().addThinGateway("瘦网关-Lan", 28, wifiMAC, ip,0);
							}
							
							// After an add, the cached lists are reloaded and the new gateway's id
							// is looked up again to register a device for it; if the lookup gives
							// -1, no device is added.
							app.setList_thin_gateway(app.getDb().getListThinGateway(null, 0));
							int id=app.getDb().getThinGatewayWithMac(wifiMAC);
							if(-1!=id)
							{
								app.getDb().addDev("瘦网关",id);
								app.setListDevs(app.getDb().getListDev(null,0));
							}
						}
					}
					break;
				case 255:
					if(1==com2Num)
					{
						/*收到广播之后判断是谁给我发广播的：我自己or其它人*/
						String NetWorkIP=StringUtil.subStr(data, 10, 18);
						// A match means this is the echo of this device's own broadcast, which is
						// ignored.
						if(NetWorkIP.equals(ipAddress))//收到我自己发的广播，默认为忽略
						{
							
						}
						else/*收到别人发的广播*/
						{
							/*****我没有发过广播 *******/
							if(!IS_UDP_BROAD_START)
							{
								stop_udp_broad();
							}
							/***** 我发过广播*******/
							else
							{
								/**网络变化后5秒内收到别人的广播，就停止广播*/
								if((System.currentTimeMillis()-app.NET_WORK_CHANGE_TIME)<=5000)
								{
									stop_udp_broad();
								}
								else
								{
									/**当前IP地址和开始发广播时的IP地址不一致就停止广播，一致则保持并忽略*/
									if(!NetworkTool.getLocalIpAddressV4().equals(WHEN_UDP_START_DEV_IP))
									{
										stop_udp_broad();
									}
									else
									{
										ignore_another_udp_broad();
									}
								}
							}						
						}
					}
					break;
				default:
					break;
			}
		}
	   	
	   	private void stop_udp_broad()
	   	{
	   		stopDiscoverytimertask();//有网关了，那我就停止向网络发送广播
			ShowMsg.LOGMSG(TAG, "检测到网络中有网关已启动，请关机");
			Message msg = new Message();
			msg.what=335;
			msg.obj= "检测到网络中有网关已启动，请关机";
			// The timer is stopped first, then a message with what 335 and the notice text is
			// posted to the updatahandler of app.getMain().
			app.getMain().updatahandler.sendMessage(msg);
	   	}
	   	
	   	/**
	   	 * 我是主设备，忽略除了我之外的分机广播过来的消息
	   	 */
	   	private void ignore_another_udp_broad()
	   	{
	   		ShowMsg.LOGMSG(TAG, "我要保持，忽略收到的信息");
	   		app.getMain().updatahandler.sendEmptyMessage(344);
	   	}
}
