/*
 * Checks connectivity by running one ping on a background thread, then reports through NetworkCB
 * whether the command exited with code 0.
 */
package com.galdaro.gateway.debugs;

import java.io.IOException;

public class CheckandPingnetwork {

	public interface NetworkCB{
		void Backres(boolean boolet,String pathString);
	}

	/**
	 * Returns at once; the callback runs later on the worker thread, so a receiver that touches
	 * the UI must switch threads itself.
	 */
	public void StartCheck(NetworkCB bc){
		myThread thread = new myThread(bc);
		thread.start();
	}

	/**
	 * 检查网络情况
	 */
	private class myThread extends Thread{

		NetworkCB bc;
		public myThread(NetworkCB bcb) {
			bc = bcb;
		}

		public void run() {
			Process proc=null;
			try {
				//-c 1 发包个数  -i 0.2 发包时间间隔  -W 1 等待回应时间
				String cmd="/system/bin/ping -c 1 -i 0.2 -W 1 www.baidu.com";
				System.out.println(cmd);
				proc= Runtime.getRuntime().exec(cmd);
				// Blocks this worker until the ping process exits; the exit status alone picks the
				// true or false result.
				int result=proc.waitFor();

				if(result==0){
					//ping测试成功 数据通
					System.out.println("ping测试chenggong"+result);
					bc.Backres(true,result+"ping测试");
				}else{
					bc.Backres(false,result+"ping测试");
					System.out.println("ping测试失败"+result);
				}
			} catch (IOException e) {
				// On IOException or interrupt the callback is invoked with false.
				System.out.println("iocuowu+"+e);
				e.printStackTrace();
				bc.Backres(false,"ping测试"+e);

			} catch (InterruptedException e) {
				System.out.println("Interrupted+"+e);
				e.printStackTrace();
				bc.Backres(false,"ping测试"+e);
			}
finally{
	// Destroying the process in finally releases it on every path, including after an exception.
	if(proc!=null){
		proc.destroy();
	}
}

		}

	}

}
