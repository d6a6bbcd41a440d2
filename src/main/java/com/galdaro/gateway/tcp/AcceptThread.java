/*
 * Listens on TCP port 13106 and hands each accepted connection to a bounded thread pool. There, a
 * task builds the OutputThread and InputThread pair for that socket and starts both. The
 * constructor starts the accept loop itself, but only if the server socket could be opened. If
 * binding fails it returns, and the thread is never started.
 */
package com.galdaro.gateway.tcp;

import android.util.Log;

import com.galdaro.gateway.util.Constants;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AcceptThread extends Thread {

    private ServerSocket serverSocket;
    private ThreadPoolExecutor executor;
    private App app;
	public AcceptThread(App app) {
		this.app = app;
		BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(30);
		// The pool has 7 core threads, up to 20 threads, and a 30-slot queue. When all of these
		// are busy, CallerRunsPolicy runs the task on the accept thread, which delays the next
		// accept() until the task ends.
		executor = new ThreadPoolExecutor(7, 20, 10, TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.CallerRunsPolicy());
		try {
			serverSocket = new ServerSocket(13106);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		this.start();
	}
	
	
	@Override
	public void run() {
		try {
			while (true) {
				// accept() blocks until a client connects. Any IOException leaves the loop for
				// good, so no further connections are accepted.
				Socket socket = serverSocket.accept();
				executor.execute(new SocketTask(socket, app));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.run();
	}


	/**
	 * 处理Socket请求的工作线程
	 */
	private final class SocketTask implements Runnable {
		private Socket socket = null;
		private InputThread in;
		private OutputThread out;
		private OutputThreadMap map;
		private App app;

		public SocketTask(Socket socket, App app) {
			this.app = app;
			this.socket = socket;
			map = OutputThreadMap.getInstance();
			Log.e("socket2", Thread.currentThread().getId() + "--------"+"socket接收线程开启"+"新的socket--" + socket.getPort());
		}
		@Override
		public void run() {
			// The OutputThread must exist first because the InputThread constructor registers the
			// pair in OutputThreadMap and starts its heartbeat timer.
			out = new OutputThread(socket, map,app);
			in = new InputThread(socket, out, app, map);
			//线程打印以便于测试线程不用的时候进行销毁
			Log.v("socket2", "开始新线程==>"+ in.getId());
			// Locking on Constants.class serialises the shared counter increment across pool
			// threads.
			synchronized (Constants.class) {
				Log.v("socket2", "现有线程数==>"+ Constants.counts++);
			}
			out.setStart(true);
			in.setStart(true);
			in.start();
			out.start();
		}
	}

}
