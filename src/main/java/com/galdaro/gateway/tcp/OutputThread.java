/*
 * Sends outgoing text for one client connection in order, either by writing bytes to a TCP socket
 * or by publishing to the client's MQTT topic. Callers add text with setMessage, which queues it
 * and notifies. run() waits while the queue is empty and sends one message at a time outside the
 * lock. Once isStart is false, the loop ends and closeSocket releases the stream or topic and
 * removes this thread from OutputThreadMap.
 */
package com.galdaro.gateway.tcp;

import android.util.Log;

import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;

/**
 * 发送线程
 */
public class OutputThread extends Thread {
	private static int OutputThread_type_socket = 0;
	private static int OutputThread_type_MQTT = 1;
	private int OutputThread_type = OutputThread_type_socket;// 1 为MQTT 0位socket
	private OutputStream oos;
	/**
	 * Guarded by this object's monitor; setMessage adds and run() polls under the same lock.
	 */
	private final LinkedList<String> msgs = new LinkedList<String>();// 待发送的消息，按顺序发送
	private boolean isStart = true;
	private Socket socket;
	private App app;
	private OutputThreadMap map;
	private String topicName_of_MS2C = "";
	private String topicName_of_MC2S = "";
	private ZTMQTT_Thread aZTMQTT_Thread;

	public OutputThread(Socket socket, OutputThreadMap map,App app) {
		try {
			this.app = app;
			this.socket = socket;
			this.map = map;
			OutputThread_type = OutputThread_type_socket;
			oos = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	public OutputThread(String topicName_MS2C,String topicName_MC2S,OutputThreadMap map) {
			this.topicName_of_MS2C = topicName_MS2C;
			this.topicName_of_MC2S = topicName_MC2S;
			OutputThread_type = OutputThread_type_MQTT;
			this.map = map;
			aZTMQTT_Thread = ZTMQTT_Thread.getInstance();
	}
	

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public void setMessage(String msg) {
		// The limit is 60,000 ms after the time stored in OutputThreadMap. For example, a pair
		// added at connect and never refreshed by a type 107 command is stopped by the first
		// setMessage 61 s later. If run() is waiting, the notify lets it send this message and
		// then leave its loop.
		Long time = map.getByOutputThread(this);
		if (time == null || StringUtil.getTimeNow() - time > 1L * 1000 * 60)
			// 超过一分钟没发消息
			this.isStart = false;
		synchronized (this) {
			msgs.add(msg);
			notify();
		}
	}

	@Override
	public void run() {
		try {
			while (isStart) {
				String msg;
				synchronized (this) {
					if (msgs.isEmpty()) {
						// A single wait with no re-check, so poll() may return null after
						// closeSocket's notify; the null check below skips it.
						wait();
					}
					msg = msgs.poll();
				}
				if (msg != null) {
					Log.w("OutputThread", Thread.currentThread().getId()+"--------" + "outputthread发送的数据=" + msg);
					if(OutputThread_type == OutputThread_type_socket){
						if (oos != null && msg != null) {
							// getBytes() uses the platform default charset.
							oos.write(msg.getBytes());
							oos.flush();
					} 
					}else {
						if (aZTMQTT_Thread != null  && msg != null) {
							if (aZTMQTT_Thread.aZtmqtt!=null) {
									aZTMQTT_Thread.aZtmqtt.publish(topicName_of_MS2C,msg,ZTMQTT_Thread.MQTT_QUALITY_OF_only_once,false, ZTMQTT_Thread.context);
								}
						}
					}
				}
			}
			// Reached only after isStart turns false, so every exit path releases the connection.
			closeSocket();
		} catch (InterruptedException e) {
			closeSocket();
			e.printStackTrace();
		} catch (IOException e) {
			closeSocket();
			e.printStackTrace();
		}

	}

	private void closeSocket() {
		isStart = false;
		try {
			if (OutputThread_type == OutputThread_type_socket) {
				if (oos != null)
					oos.close();
				if (socket != null)
					socket.close();
			} else {
				if (aZTMQTT_Thread != null) {
					if (aZTMQTT_Thread.aZtmqtt!=null) {
						if (topicName_of_MS2C!=null) {
							if (ZTMQTT_Thread.context!=null) {
								aZTMQTT_Thread.aZtmqtt.subscription(topicName_of_MS2C,ZTMQTT_Thread.MQTT_QUALITY_OF_only_once, false,ZTMQTT_Thread.context);
							}
						}
					}
				}
					// Drops the first 18 characters of the server-to-client topic name to get the
					// client id to remove.
					String client_id =  topicName_of_MS2C.substring(18,topicName_of_MS2C.length());
					if (ZTMQTT_Thread.map_of_client.containsKey(client_id)) {
						ZTMQTT_Thread.map_of_client.remove(client_id);
					}
			}
			// OutputThreadMap.remove also stops the paired InputThread's read loop.
			map.remove(this);
			synchronized (this) {
				notify();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage() + ":error close socket");
		}
	}

}
