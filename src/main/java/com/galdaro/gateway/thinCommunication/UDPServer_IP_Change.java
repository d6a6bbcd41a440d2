/*
 * Answers encrypted find requests on UDP port 14392 and starts the Thread_IP_Change reporter. The
 * loop reads each datagram as UTF-8 text, decrypts it and parses it as JSON. Only when AID equals
 * this device's ANDROID_ID does it reply to the sender's address on port 23124, with encrypted
 * JSON holding ID, IP, UID and account. getLocalIpAddressV4 is static, and Thread_IP_Change also
 * uses it for its snapshots. The constructor starts the thread.
 */
package com.galdaro.gateway.thinCommunication;

import android.provider.Settings;
import android.util.Log;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

/**
 * UDP服务
 * 1.监听ZtFind广播
 * 2.创建Socket
 * 3.解析广播数据，AID与本机一致时回应本机信息
 * 4.获取本机IP地址
 *
 */
public class UDPServer_IP_Change extends Thread
{	
	private byte[] msgBuffer;
	/**
	 * Replies go to this fixed port on the requester's address, not to the port the request came
	 * from.
	 */
	private int port=23124;
	private App app;
	private DatagramSocket mSocket;
	private static final String TAG = "UDPServer_IP_Change.java";// Debug信息标志
	private static final int IP_CHANGE_PORT = 14392;// 监听端口
	private static final int TIMEOUT_MS = 1000;
	private Thread_IP_Change thread_IP_Change;
	private String AnypadID=null;
	/*******构造*********/
	public UDPServer_IP_Change(App app)
	{
		this.app = app;
		msgBuffer =new byte[1024];
		start();
	}
	/**************************流程控制模块*********************************************/
	@Override
	public void run() 
	{
		//建立Socket
		try 
		{
			// If binding fails, mSocket stays null: the reporter thread is still started, but the
			// listen loop below never runs.
			mSocket = new DatagramSocket(IP_CHANGE_PORT);
			mSocket.setBroadcast(true);
			mSocket.setSoTimeout(TIMEOUT_MS);
			Log.e(TAG, "Socket初始化");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//启动IP变化上报线程
		thread_IP_Change=new Thread_IP_Change(app);
		/*****监听服务*****/
		while(mSocket!=null&&!Thread.currentThread().isInterrupted())
		{
			try 
			{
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
				e.printStackTrace();
				// Restoring the interrupt flag lets the while condition end the loop.
				Thread.currentThread().interrupt();
			}
		}
	}
	
		/**
		 * 发送硬件广播回应包
		 * @param socket 创建的服务socket
		 * @param dp 获取数据包
		 */
		private void sendDiscoveryresponse(DatagramSocket socket,DatagramPacket dp) 
		{
			try 
			{
				/*******************获取信息******************/
				Sdcardrw file_data=new Sdcardrw();//创建操作数据对象
				// A new Sdcardrw is set up for every reply, so configfile is read fresh each time.
				file_data.init(app.getApplicationContext());//生命周期关联
				
				//anypad的唯一身份标识ID
				String myAnypadID= android.provider.Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				//anypad的UID（取自配置文件中的natuid）
				String myAnypadUID="";
				if(file_data.readSDFile("configfile")==null)
				{
					
				}
				else
				{
					// The UID is the fourth &-separated field without its natuid= prefix; with no
					// configfile it stays empty.
					myAnypadUID=file_data.readSDFile("configfile").split("&")[3].replace(("natuid="), "");
				}
				
				//anypad的IP地址
				String myAnypadIP=UDPServer_IP_Change.getLocalIpAddressV4();
				
				//用户名 + 密码
				String user_name="";
				String PassWord="";
				String temp=app.getDb().getConfiger("account");
				// A null or single-space account leaves name and password empty; bad JSON or a
				// failed decrypt throws to the outer catch, and no reply is sent.
				if(temp!=null&&!temp.equals(" "))
				{
					JSONObject jsonObject_account=new JSONObject(temp);
					user_name=jsonObject_account.getString("Phone_number");
					PassWord=EncryptUtil.aesDecrypt(jsonObject_account.getString("password"),"YOUR_AES_KEY_16B");
				}
				
				/*******************拼接信息******************/
				JSONObject jsonObject_account=new JSONObject();
				jsonObject_account.put("AID", myAnypadID);
				jsonObject_account.put("AIP", myAnypadIP);
				jsonObject_account.put("AUID", myAnypadUID);
				jsonObject_account.put("AC", user_name+"@"+PassWord+"@");
				// AR adds a random byte from 0 to 126 to the payload.
				jsonObject_account.put("AR", (byte)(Math.random()*127));
				byte[] rxData=null;
				/*******************加密并获取字节流******************/
				rxData=EncryptUtil.aesEncrypt(jsonObject_account.toString(), "PLACEHOLDER_KEY2").getBytes("UTF-8");
				if(rxData.length!=0)
				{
					DatagramPacket send_packet = new DatagramPacket(rxData, rxData.length, dp.getAddress(), port);
					socket.send(send_packet);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		
	}
	
	
	private void listenForResponses(DatagramSocket socket) throws IOException 
	{
		byte[] buf1;
		try 
		{
			// 接收的数据为byte数组
			DatagramPacket packet = new DatagramPacket(msgBuffer, msgBuffer.length);
			// Waits for at most 1 s; on timeout the method returns and the loop checks the
			// interrupt flag again.
			socket.receive(packet);// 返回来的数据 
			int len = packet.getLength();//返回的数据长度
			if(len!=0)
			{
				buf1 = new byte[len];
				System.arraycopy(packet.getData(),0,buf1,0,len);// 去除数据中空的部分
				// Each datagram is taken as UTF-8 text holding the encrypted request.
				String s=new String(buf1,"UTF-8");
				Receive_ZtFind(s,packet);
			}
		}
		catch(SocketTimeoutException e)
		{
			//接收超时
		}
   }
/**************************实现功能模块*********************************************/
	/**
	 * 返回本地IP地址
	 * 
	 * @return IP地址
	 */
	public static String getLocalIpAddressV4()
	{
		try 
		{
			String ipv4 = "";
			// Same lookup as in UDPServer: the first non-loopback IPv4 address, "" if there is
			// none, null on SocketException.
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
		     * @param dp 接收到的数据包
		     */
				private void Receive_ZtFind(String data, DatagramPacket dp) 
		 		{
		 			Log.e(TAG, "接收到ZtFind");
		    		try 
		    		{
				    	/*******************解密******************/
						data=EncryptUtil.aesDecrypt(data, "PLACEHOLDER_KEY2");
						/*******************解析命令******************/
						JSONObject jsonObject_account= new JSONObject(data);
						// A request without AID throws, and the exception is printed and ignored
						// like decrypt or JSON errors.
						String anypadID=jsonObject_account.getString("AID");
						Log.e(TAG, "anypadID:"+anypadID);
						String myAnypadID= android.provider.Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
						// A request for another device is dropped silently; the reply goes out on
						// the listening socket itself.
						if(anypadID.equals(myAnypadID))//如果是我的FIND命令那么就回应
						{
							sendDiscoveryresponse(mSocket,dp);
						}
					} 
		    		catch (Exception e)
		    		{
						e.printStackTrace();
					}
				}
}
