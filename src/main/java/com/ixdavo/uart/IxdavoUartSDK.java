package com.ixdavo.uart;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IxdavoUartSDK {
	
	private static OnUartListener oListener;

	public static DatagramSocket uart;
	
	public static String url = "/ixdavo/cfg/vt_uart.xml";//路径名称

	public static int tPort = 10060;//发送端口号

	public static int rPort = 10062;//UDP接收端口号
	
	public static Lock mutex = new ReentrantLock();//锁
	
	public static byte[] uart_rx = new byte[8192];//定义个大数组
	public static int uart_len = 0;               //长度

	public static void lock() {
		mutex.lock();
	}

	public static void unlock() {
		mutex.unlock();
	}
	//是否已设置监听
	public static boolean isRunning() {
		return oListener != null;
	}
	//启动接收数据线程
	public static Boolean start(OnUartListener ol) {
		try {
			// The listener is stored before binding, so isRunning reports true even if binding
			// fails and start returns false.
			oListener = ol;
			uart = new DatagramSocket(rPort);
			vt_uart_thread u = new vt_uart_thread();
			Thread thread = new Thread(u);
			thread.start();
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Setup uart parameters.
	 * @param pb: parity
	 * @param br: speed
	 * @param mode: mode
	 */
	public static void setup(int pb, int br, int mode) {
		dmsg req = new dmsg();
		dxml p = new dxml();
		p.setInt("/params/parity", pb);
		p.setInt("/params/speed", br);
		p.setInt("/params/mode", mode);
		req.to("/control/vt_uart/setup", p.toString());
	}
	
	/**
	 * Send data.
	 * @param data
	 * @param length
	 */
	public static void tx(byte[] data,int length) {
		if(uart == null){
			return;
		}
		try {
			DatagramPacket p = new DatagramPacket(data, length, 
					InetAddress.getByName("127.0.0.1"), tPort);
			uart.send(p); 
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Send data;参数为十六进制字符串。
	 * @param data
	 */
	public static void writeData(String data){
		// One byte per character is twice what the hex text needs. An empty string gives length 0
		// and nothing is sent; an odd length or a bad character makes stringToHex throw, and the
		// exception is only printed here.
		byte[] temb = new byte[data.length()];
		try {
			int len = stringToHex(data,temb);
			if(len != 0){
				tx(temb, len);
				Log.v("发送数据:", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**将十六进制字符串转化为十六进制 eg：”ff“转化为 0xff;保存到outstring
	 * @param inputString 长度为偶数的十六进制字符串
	 * @param outstring 返回十六进制值
	 * @return 写入的字节数
	 * @throws Exception
	 */
	public static int stringToHex(String inputString, byte[] outstring) throws Exception {
		if(null==outstring){
			return 0;
		}
		if(inputString.length() % 2 != 0)
			throw new Exception("String is wrong length");
		// For example, "0aff" fills outstring with 0x0a and 0xff and returns 2; outstring must
		// hold at least half the string's length.
		for(int i = 0; i < inputString.length()/2 ; i++){
			try{
				outstring[i] = (byte) Integer.parseInt(inputString.substring(i*2, (i*2)+2), 16);
			}catch(Exception ex){
				throw new Exception("String has Illegal character");
			}
		}
		return inputString.length() /2 ;
	}
	public static int rx(byte[] data,int timeout){
		int len = 0;
		if(uart == null){
			return len;
		}
		long ts = System.currentTimeMillis();
		lock();
		// Clearing first drops anything received before this call, so only bytes that arrive
		// during the wait are returned.
		uart_len = 0;
		unlock();
		while(true){
			if((System.currentTimeMillis() - ts) >= timeout){
				break;
			}
			try {
				// Polls every 20 ms, so the result holds whatever had arrived by the first poll
				// that found data, which may be a partial message.
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			lock();
			try {
				if(uart_len > 0){
					// Longer content is cut to fit the caller's array; the rest stays in the
					// buffer until the next rx clears it.
					if(uart_len > data.length){
						len = data.length;
					}else{
						len = uart_len;
					}
					System.arraycopy(uart_rx, 0, data, 0, len);
					break;
				}
			} finally {
				unlock();
			}
		}
		return len;
	}
	//接收数据线程
	public static class vt_uart_thread implements Runnable {	
		@Override
		public void run() {
			while(true){
				try {	
					byte[] data = new byte[8192];
					DatagramPacket p = new DatagramPacket(data, data.length);
					uart.receive(p);
					if(p.getLength() > 0){
					    byte[] buf = new byte[p.getLength()];
					    System.arraycopy(p.getData(),0,buf,0,p.getLength());
						lock();
						try {
							// Once uart_rx is full, n becomes 0 and further bytes are kept out of
							// the buffer, though the listener still receives them.
							int n = Math.min(p.getLength(), uart_rx.length - uart_len);
							System.arraycopy(p.getData(), 0, uart_rx, uart_len, n);
							uart_len += n;
						} finally {
							unlock();
						}
						if(oListener != null){
							oListener.acceptData(Hex.encodeHexStr(buf));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
