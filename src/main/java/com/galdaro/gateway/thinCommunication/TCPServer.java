/*
 * Accepts thin-gateway TCP connections and starts an OutputThread and an InputThread for each
 * socket; both share the OutputThreadMap singleton. The constructor binds the socket and starts
 * the thread itself.
 */
package com.galdaro.gateway.thinCommunication;

import android.util.Log;

import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 模块名称：瘦终端数据交互的TCPServer模块
 * 模块功能描述：接受瘦网关的TCP连接，每个连接开一对收发线程。
 */
public class TCPServer extends Thread {
	private static final String TAG = "Discovery";
	/**
	 * UDPServer广播的端口字节"35 33"，与前面的IP一样低字节在前：0x3335
	 */
	public static final int THIN_GW_TCP_PORT = (0x33 << 8) | 0x35;
	private ServerSocket serverSocket;
	private App app;

	public TCPServer(App app) {
		this.app = app;
		try {
			// Binds port 0x3335 = 13109. If binding fails, serverSocket stays null and run returns
			// at once.
			serverSocket = new ServerSocket(THIN_GW_TCP_PORT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Started last, so run sees serverSocket already assigned.
		this.start();
	}

	@Override
	public void run() {
		if (serverSocket == null) {
			return;
		}
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Log.v(TAG, "thin gateway connected:" + socket.getInetAddress());
				OutputThreadMap map = OutputThreadMap.getInstance();
				OutputThread out = new OutputThread(socket, map);
				InputThread in = new InputThread(socket, out, app, map);
				out.start();
				in.start();
			} catch (IOException e) {
				// An accept error is only logged; the loop keeps accepting until the server socket
				// is closed.
				e.printStackTrace();
			}
		}
	}
}
