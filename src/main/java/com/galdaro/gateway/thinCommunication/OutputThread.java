/*
 * Sends hex-string messages to one gateway socket from its own thread. setMessage queues a string,
 * and run takes each in turn, converts it with stringToHex and writes and flushes the bytes. It
 * keeps running until the loop ends or it is interrupted, and then closes the stream and socket.
 */
package com.galdaro.gateway.thinCommunication;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public class OutputThread extends Thread {
	private Socket socket;
	private String msgString;
	private boolean isStart = true;
	private OutputStream outStream = null;
	private OutputThreadMap outThreadMap;
	/**
	 * Holds up to 50 pending messages; setMessage drops a message when the queue is full.
	 */
	private ArrayBlockingQueue<String> msgQueue;

	public OutputThread(Socket socket, OutputThreadMap outThreadMap) {
		try {
			this.socket = socket;
			this.outThreadMap = outThreadMap;
			outStream = this.socket.getOutputStream();
			msgQueue = new ArrayBlockingQueue<String>(50);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A false value ends the loop only after the current take() returns, so an idle writer keeps
	 * blocking until one more message arrives or it is interrupted.
	 */
	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}


	
	public synchronized void setMessage(String msg) {
		msgQueue.offer(msg);
	}

	public void sendMsgAll(String msg) {

	}

	@Override
	public void run() {
		try {
			while (isStart) {
				msgString = msgQueue.take();
	
				if (msgString != null) {
					Log.w("Discovery", "Tunnel send to zigbee:" + msgString);
					try {
						byte[] rxData = new byte[msgString.length() / 2];
						// An odd-length or non-hex string throws here; it is logged and skipped,
						// and the thread goes on to the next message.
						CommandDataEncapsulation.stringToHex(msgString, rxData);
						outStream.write(rxData);
						outStream.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.w("Discovery",
							"Tunnel send to zigbee:not suppose to happen");
					sleep(100);
				}
				sleep(3);
			}
			closeSocket();
		} catch (InterruptedException e) {
			closeSocket();
			e.printStackTrace();
		}
	}

	private void closeSocket() {
		isStart = false;
		try {
			if (outStream != null) {
				outStream.close();
				msgQueue = null;
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();

			System.out.println(e.getMessage() +":"+ "error close socket");
		}
	}

}
