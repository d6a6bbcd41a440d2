/*
 * Starts a P2P tunnel server for one uid on its own thread. It then reports the start result to
 * the main screen's handler as message 0x159, with the result code in arg1 and the uid in obj.
 */
package com.galdaro.gateway.tcp;

import android.os.Message;

import com.tutk.IOTC.P2PTunnelAPIs;
import com.galdaro.smarthome.anypad.App;

public class P2pServerThread extends Thread {
	private P2PTunnelAPIs m_commApis = null;
	private String uid = "";
	private App app;

	public P2pServerThread(App app, P2PTunnelAPIs m_commApis, String uid) {
		this.app = app;
		this.m_commApis = m_commApis;
		this.uid = uid;
	}

	@Override
	public void run() {
		
		Message msg = new Message();
		int nstart = m_commApis.P2PTunnelServer_Start(uid);// 启动P2P隧道功能
		msg.what = 0x159;
		msg.arg1 = nstart;
		msg.obj = uid;
		app.getMain().updatahandler.sendMessage(msg);
	}

	
	
}
