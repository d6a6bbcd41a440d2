/*
 * Runs a watchdog on a java.util.Timer that first fires 15 minutes after StartTimertask and then
 * every 15 minutes. Each run asks the main screen's handler to restart the P2P service when the
 * app counts no P2P clients, or when OutputThreadMap holds no output threads. Separately, it
 * counts runs so that a UID lookup message is posted once every 96 runs. StartTimertask begins the
 * cycle, and StopTimertask cancels the timer while keeping the run count.
 */
package com.galdaro.gateway.tcp;

import android.util.Log;

import com.galdaro.gateway.util.Constants;
import com.galdaro.smarthome.anypad.App;

import java.util.Timer;
import java.util.TimerTask;

//定时器自动重启服务
public class TimetaskRestartP2P {
	private static TimetaskRestartP2P INSTANCE = null;
	//首次执行定时器延时15分钟
    private static final long DELAYTIME = 15*60*1000;
    //两次执行定时器间隔15分钟
    private static final long PERIODTIME = 15*60*1000;
	
    private App app;
    
	private OutputThreadMap map;
	Timer timer = null;
    private TimerTask RestartP2PTimerTask = null;
    
    //定时器15分钟执行一次，计满24小时向P2P服务器请求一次UID
    //24小时请求一次UID服务端
    private static final int updateUIDPeriod = 24*4;
    /**
     * Kept across Stop and Start so the 24-hour cadence continues. It is 0 only before the first
     * request or after setUIDServerCnt(0).
     */
    private long updateUIDServerCnt = 0;
    
    private TimetaskRestartP2P(App app)
    {
    	this.app = app;
    }
    //单例模式
    public static TimetaskRestartP2P getInstance(App app) {
        // The app passed on later calls is ignored once the instance exists.
        if (INSTANCE == null) {
            INSTANCE = new TimetaskRestartP2P(app);
        }
        return INSTANCE;
    }
    
    private void inittask()
    {
    	Log.e("RestartP2PTimerTask","inittask（）触发="+app.P2P_CLIENT_CONT_NUM+"个客户端连接");
    	RestartP2PTimerTask = new TimerTask() {
            @Override
            public void run() {
            	Log.e("RestartP2PTimerTask","RestartP2PTimerTask重启触发开始执行重启="+app.P2P_CLIENT_CONT_NUM);
            	//重置硬件无回应对话框的不再显示标志
            	Constants.NEVERSHOW_PING_DIALOG = false;
            	map = OutputThreadMap.getInstance();
            	//没有客户端连接，需要重启
            	if(app.P2P_CLIENT_CONT_NUM == 0)
            	{
            		Log.e("RestartP2PTimerTask","RestartP2PTimerTask重启开始="+app.P2P_CLIENT_CONT_NUM);
                	//需要重启
                	Constants.P2PNSTART = -1;
                	app.getMain().updatahandler.sendEmptyMessage(343);
                	//销毁任务
                	RestartP2PTimerTask.cancel();
    				RestartP2PTimerTask = null;
            	}
            	//已经停止p2p服务，需要重启
            	else if((app.P2P_CLIENT_CONT_NUM != 0) && (map!= null) && (map.getAll().size() == 0))
            	{
            		Log.e("RestartP2PTimerTask","RestartP2PTimerTask重启开始="+app.P2P_CLIENT_CONT_NUM);
                	//需要重启
                	Constants.P2PNSTART = -1;
                	app.getMain().updatahandler.sendEmptyMessage(343);
                	//销毁任务
                	RestartP2PTimerTask.cancel();
    				RestartP2PTimerTask = null;
            	}
            	else
            	{
            		Log.e("RestartP2PTimerTask","RestartP2PTimerTask不需要重启有"+app.P2P_CLIENT_CONT_NUM+"个客户端连接");
            	}
            	
            	//检查是否要向P2P服务器查询UID地址
            	if(updateUIDServerCnt % updateUIDPeriod == 0)
            	{
            		updateUIDServerCnt = 0;
            		app.getMain().updatahandler.sendEmptyMessage(346);
            	}
            	++updateUIDServerCnt;
            	
            }
    	};
    }
    
    public void StartTimertask()
    {
    	// Sends the UID request at once only on the first start or after the count was set to 0.
    	if(updateUIDServerCnt == 0)
    	{	
    		//开机首次向P2P服务器发送查询UID地址请求
    		++updateUIDServerCnt;
    		app.getMain().updatahandler.sendEmptyMessage(346);
    	}
    	Log.e("RestartP2PTimerTask","开启定时器");
    	if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
    	if (RestartP2PTimerTask != null)
		{
    		RestartP2PTimerTask.cancel();
    		RestartP2PTimerTask = null;
		}
    	
		timer = new Timer();
		// A cancelled TimerTask cannot be scheduled again, so a new one is built for every start.
		if(RestartP2PTimerTask == null)
		{
			inittask();
		}
        timer.schedule(RestartP2PTimerTask, DELAYTIME, PERIODTIME);//PERIODTIME是循环间隔的时间
       
    }
    
    public void StopTimertask()
    {
    	Log.e("RestartP2PTimerTask","关闭启定时器");
    	if(timer != null){
	        timer.cancel();
	        timer = null;
    	}
		if(RestartP2PTimerTask != null){
			RestartP2PTimerTask.cancel();
			RestartP2PTimerTask = null;
		}	
    }
    
    public long getUIDServerCnt()
    {
    	return updateUIDServerCnt;
    }
    public void setUIDServerCnt(long updateUIDServerCnt)
    {
    	this.updateUIDServerCnt = updateUIDServerCnt;
    }
}
