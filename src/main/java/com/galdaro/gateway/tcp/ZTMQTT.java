/*
 * Keeps one Paho MQTT client connected for an Android app and routes its traffic. The constructors
 * build the broker URL and client id, start a sender thread, create the client and start a
 * monitor. Every 2 seconds the monitor rebuilds and reconnects the client when it is down and the
 * network is up, so the first connection is also made by the monitor. publish only adds to a
 * static bounded queue, which the sender thread drains while connected. Subscribed topics are kept
 * in topicslist and sent again after each reconnect. Connection events go to the caller's Handler
 * as what codes with a Message string, and incoming messages go to the registered listener.
 */
package com.galdaro.gateway.tcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.util.NetworkTool;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ZTMQTT{
	/*函数接口,接收MQTT消息
	*/
	 public interface OnMqtt_Message_Receive_Listener
	  {
		 /**
		  * Called from the client's messageArrived callback for each incoming message, on the
		  * thread that delivers MqttCallback events rather than the Handler's thread.
		  */
		 void OnMqtt_Message_Receive(String topicName, MqttMessage message);
	  }
	  
	/**
	 * messageArrived calls this listener without a null check, so it has to be set before any
	 * subscribed message can arrive; the setter only replaces the reference.
	 */
	public OnMqtt_Message_Receive_Listener aOnMqtt_Message_Receive_Listener;
	
	public void SetOnMqtt_Message_Receive_Listener(OnMqtt_Message_Receive_Listener aOnMqtt_Message_Receive_Listener)
	{
		this.aOnMqtt_Message_Receive_Listener=aOnMqtt_Message_Receive_Listener;
	}
	
	
	
	/*服务器ip
	 * 服务器端口 default 1883
	 */
	
	public String MQTT_server_ip=HttpWebService.getSetting("MyMQTTIPfile", "127.0.0.1");
	/**
	 * Both settings are read when an instance is created, before either constructor body runs.
	 * parseInt throws NumberFormatException if the stored port is not a decimal integer, and then
	 * the object cannot be built. The second constructor overwrites both values afterwards.
	 */
	public int MQTT_server_port=Integer.parseInt(HttpWebService.getSetting("MyMQTTportfile", "1883"));
	

	/**
	 * Passed to setKeepAliveInterval, which takes seconds, so the client pings the broker after 20
	 * seconds without other traffic.
	 */
	private  static final short KEEP_ALIVE = 20; //默认心跳包发送间隔,单位秒
	public static String MQTT_CLIENT_ID=null;
	private static final int RETRY_INT = 10;      //重连间隔
	/**
	 * QoS levels 0, 1 and 2. The sender thread uses level 2 for queued messages and level 1 for
	 * the AOL message.
	 */
	private static int MQTT_QUALITY_OF_max_once = 0;//MQTT消息质量定义"最多一次
	private static int MQTT_QUALITY_OF_min_once = 1;//MQTT消息质量定义"至少一次
	private static int MQTT_QUALITY_OF_only_once = 2;//MQTT消息质量定义"有且仅有一次
	 StackTraceElement ste=null;//堆栈异常
	 /**
	  * Used as the clean-session flag, so the broker drops subscriptions on each connect and they
	  * must be sent again from topicslist.
	  */
	 private boolean clear_session=true;//只要是创建了connect 云端就会清掉session
	 private int Receive_msg=1;//接收到订阅信息
	 /**
	  * What codes posted to Receive_msg_handler: 2 after each connect attempt or disconnect, 3
	  * from connectionLost, 4 once the monitor sees the link stay up.
	  */
	 private int connected_statu_change=2;//连接状态发生改变	
	 private int connected_lost=3;//连接异常中断
	 private int connected_is_ok=4;//连接成功,最后成功的时候要调用这个
	 public String connStr = null;//连接字符串 tcp://ip:port
	 public String uUIDString = null;//客户端标识
	 private Handler Receive_msg_handler=null;//获取消息的handler
	 public MqttClient client;	 
	 private MqttConnectOptions options;
	 private ScheduledExecutorService scheduler;
	 public List<ZTTopic> topicslist=new CopyOnWriteArrayList<ZTTopic>();
	 /**
	  * Counts monitor ticks. It is reset to 0 when the link drops and set to 1 by subscription,
	  * and all topics are resubscribed while it is below 4. After a reconnect the ticks count 1,
	  * 2, 3, giving three resubscribes, with connected_is_ok posted at 3; from 4 on nothing more
	  * is sent.
	  */
	 public int resubscription_count=0;//重连次数//如果连接差就每次重连后设置为0  如果连接好一直++
	 /**
	  * Suffix after @ in the client id. It is raised on every lost connection so the next client
	  * gets a new id, e.g. A123@0 then A123@1.
	  */
	 public int cid_ins=0;//客户端id增量	 
	 	 
	 
	 /*
	 这个是重连后消息停留队列,容量100
	 */
	  public static ArrayBlockingQueue<ZTMQTT_msg> msg_array_block_queue=new ArrayBlockingQueue<ZTMQTT_msg>(100);
	 
	 private Context context=null;
	 public msgQueueSendThread a_msgQueueSendThread=null;
	 /**
	  * Loop flag of the sender thread. Clearing it ends the loop once the current take() or sleep
	  * returns.
	  */
	 public boolean is_a_msgQueueSendThread_start=true;
	 /**
	  * Pause in milliseconds after each send and between connection checks; 50 ms limits the
	  * sender to about 20 queued messages per second.
	  */
	 public int interval_of_publish_msg=50;
	 
	 /**
	  * When set, the sender thread publishes one AOL message before taking the next queued item
	  * and clears the flag, so each set gives one send. A thread blocked in take() sees the flag
	  * only after take() returns.
	  */
	 public boolean Send_a_aol=false;
	 
	 /**
	  * Both values build the AOL message: the topic /<phon_numString>/AOL and a payload that ends
	  * in @ plus the device id.
	  */
	 public String phon_numString="";
	 public String inner_mDeviceID="";
	 /**
	  * The id is A plus the device id. A null device id would give Anull and an empty one just A,
	  * so both cases fall back to Get_MQTT_CLIENT_ID, whose ids start with M, I, S, R or id
	  * instead.
	  */
	 public ZTMQTT(Context context,Handler handler,String mDeviceID/*如果不输入则自动生成*/) {
		 
		  connStr = "tcp://" + MQTT_server_ip + ":" +String.valueOf(MQTT_server_port);
		 uUIDString="A"+mDeviceID; //客户端标识以A开头
		 inner_mDeviceID = mDeviceID;
		 	this.context=context;
		 if(mDeviceID==null||uUIDString.equals("A"))
		 uUIDString=ZTMQTT.this.Get_MQTT_CLIENT_ID(context);
		int hashcode=uUIDString.length();
		 Receive_msg_handler=handler;//获取消息的handler		 
		 topicslist.clear();
		 // The queue is static and shared by every instance, so creating a new instance drops
		 // messages still pending from an earlier one.
		 msg_array_block_queue.clear();
		 
		 a_msgQueueSendThread=new msgQueueSendThread();
		 a_msgQueueSendThread.setName("MQTT"+"消息发送线程");
		 is_a_msgQueueSendThread_start=true;
		 // The sender thread starts before the client exists; its connection wait treats a null
		 // client as disconnected.
		 a_msgQueueSendThread.start();
		 MQTT_init();//MQTT 初始化
		  // No connect is made here. The monitor's first tick runs at once, finds the new client
		  // disconnected and connects it if the network is up.
		  startReconnect();
		 Log.i("ZTMQTT.java 137行构造函数","我被构造了");
	}
	 /**
	  * Same steps as the first constructor but with an explicit broker address; the stored
	  * settings are still read by the field initializers and then overwritten.
	  */
	 public ZTMQTT(Context context,String mMQTT_server_ip,int server_port,Handler handler,String mDeviceID/*如果不输入则自动生成*/)
	 {
		 MQTT_server_ip = mMQTT_server_ip;
		 MQTT_server_port = server_port;
		 connStr = "tcp://" + MQTT_server_ip + ":" +String.valueOf(MQTT_server_port);
		 uUIDString="A"+mDeviceID; //客户端标识以A开头
		 inner_mDeviceID = mDeviceID;
		 	 this.context=context;
		 if(mDeviceID==null||uUIDString.equals("A"))
		 uUIDString=ZTMQTT.this.Get_MQTT_CLIENT_ID(context);
		 int hashcode=uUIDString.length();
		 Receive_msg_handler=handler;//获取消息的handler		 
		 if(topicslist!=null)
		 topicslist.clear();
		 msg_array_block_queue.clear();
		 
		 a_msgQueueSendThread=new msgQueueSendThread();
		 a_msgQueueSendThread.setName("MQTT"+"消息发送线程");
		 is_a_msgQueueSendThread_start=true;
		 a_msgQueueSendThread.start();
		 MQTT_init();//MQTT 初始化
		 startReconnect();
	 }
	 
	/*
	组合CLIENT ID: 依次尝试 MAC地址、IMEI、SIM卡序列号、随机UUID
	 */
	public  String Get_MQTT_CLIENT_ID(Context context)
	{
		StringBuilder ClientidStringBuilder= new StringBuilder();
		try
		{			
			WifiManager wifi =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String  MAC = info.getMacAddress().toUpperCase(Locale.US);//MAC地址作为第一选择
			if(isRight(MAC, ZTMQTT.MAC))
			{
				ClientidStringBuilder.append("M");//放入M代表Mac
				ClientidStringBuilder.append(MAC);
				return ClientidStringBuilder.toString();				
			}
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			String imei = tm.getDeviceId().toUpperCase(Locale.US);//IMEI作为第二选择
			if(isRight(imei, ZTMQTT.IMEI))
			{
				ClientidStringBuilder.append("I");//放入I代表手机IMEI号
				ClientidStringBuilder.append(imei);
				return ClientidStringBuilder.toString();
			}
			String sns = tm.getSimSerialNumber().toUpperCase(Locale.US);//SN作为第三选择
			if(isRight(sns, ZTMQTT.SN))
			{
				ClientidStringBuilder.append("S");//放入S代表SIM卡序列号
				ClientidStringBuilder.append(sns);
				return ClientidStringBuilder.toString();
			}
			String random_uuid = getRandom(context).toUpperCase(Locale.US);//随机UUID作为第四选择
			if(isRight(random_uuid, ZTMQTT.RANDOM))
			{
				ClientidStringBuilder.append("R");//R代表随机
				ClientidStringBuilder.append(random_uuid);
				return ClientidStringBuilder.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.i("WiFi异常",e.toString());
			ClientidStringBuilder.append("id").append(getRandom(context));
		}
		return ClientidStringBuilder.toString();
	}
	
	private static final int MAC = 0, IMEI = 1, SN = 2, RANDOM = 3;
	
	/**
	 * Checks a candidate against the format of its kind. A MAC needs 17 characters of A-Z, 0-9 and
	 * colons, an IMEI 15 digits, a SIM serial 19 or 20 digits, and a UUID 36 characters of
	 * uppercase hex and hyphens. All-zero MAC, IMEI and serial values are rejected, and so are
	 * null, empty and unknown kinds.
	 */
	public static boolean isRight(String uid,int id){
		if(uid == null || "".equals(uid))
			return false;
		switch (id) {
		case MAC:
			if(!uid.matches("[A-Z0-9:]{17}")||uid.equals("00:00:00:00:00:00"))//MAC地址全是以0组成
				return false;
			break;
		case IMEI:
			if(!uid.matches("[0-9]{15}")||uid.equals("000000000000000"))//全是以0组成的IMEI
				return false;
			break;
		case SN:
			if(!uid.matches("[0-9]{19,20}")||uid.matches("0+"))//全是以0组成的序列号
				return false;
			break;
		case RANDOM:
			// UUID.toString gives lowercase hex, so a value passes here only after the caller has
			// uppercased it.
			if(!(uid.matches("[0-9A-F-]{36}")))
				return false;
			break;
			default:
				return false;
		}
		return true;
	}
	/**
	 * Returns the UUID stored under uuid in the UIDCacheMap preferences. On first use it creates
	 * and commits one, so the same value comes back on later calls and later runs.
	 */
	public static String getRandom(Context context) {  
	    String string = null;
	    SharedPreferences mShare = context.getSharedPreferences("UIDCacheMap", Context.MODE_PRIVATE);  
	    if (mShare != null) string = mShare.getString("uuid", "");
	    
	    if ("".equals(string)) {  
	        UUID uuid = UUID.randomUUID();   
	        string = uuid.toString();  
	        SharedPreferences.Editor edit = mShare.edit();  
	        edit.putString("uuid", string);  
	        edit.commit();  
	    }
	    return string;
	} 
	
	
	
	/**
	 * Builds a fresh client for connStr with id uUIDString@cid_ins and in-memory persistence, so
	 * no in-flight state carries over to the next client. An exception is only printed and leaves
	 * client as it was before the call.
	 */
	public void MQTT_init()
	{
		try {
			client = new MqttClient(connStr,uUIDString+"@"+Integer.toString(cid_ins),new MemoryPersistence());
            Log.i("ZTMQTT.java 257行MQTT_init函数","连接字符串是"+connStr);
            System.out.println("客户端id是"+uUIDString+"@"+Integer.toString(cid_ins) );
             // The wrap is checked after the client is built, so suffix 65536 is used once before
             // the counter restarts at 0.
             if(cid_ins>65535)
            	 cid_ins=0;
			options = new MqttConnectOptions();
            options.setCleanSession(clear_session);
            // Connect waits up to 10 seconds, and setTimeToWait limits the client's other blocking
            // actions to 1000 ms.
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(KEEP_ALIVE);
            client.setTimeToWait(1000);//等待数据超时时间
            client.setCallback(new MqttCallback(){              	
            	@Override
            	public void connectionLost(Throwable cause) {
            	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");     
            	    long ts = System.currentTimeMillis();     
            	    Date curDate = new Date(ts);//获取当前时间     
            	    String  str_of_time = formatter.format(curDate);  
            		resubscription_count=0;
            		Log.i("ZTMQTT.java 290行connectionLost函数",str_of_time+"检测到突然断网");
            		cause.printStackTrace();  
            		cid_ins++;
                    Message msg=new Message();	
                    msg.what=connected_lost;
                    Bundle bun=new Bundle();
                    bun.putString("Message","连接突然中断");
                    msg.setData(bun);
                    Receive_msg_handler.sendMessage(msg);              	              		
            	}

				@Override
            	public void deliveryComplete(IMqttDeliveryToken token) {
            	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");     
            	    long ts = System.currentTimeMillis();     
            	    Date curDate = new Date(ts);//获取当前时间     
            	    String  str_of_time = formatter.format(curDate);  
            	    Log.i("ZTMQTT.java","306行,deliveryComplete函数"+" --消息推送完成推送成功否"+token.isComplete());
            	}

            	@Override
            	public void messageArrived(String topic, MqttMessage msg) throws Exception {//这个消息的监听发送给messagelistener
            		
            		aOnMqtt_Message_Receive_Listener.OnMqtt_Message_Receive(topic, msg);
            	}
            	
            });//setCallback END 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Runs client.connect on a new thread so the caller is not blocked. Success and failure both
	  * post what 2 and differ only in the Message text. On success every saved topic is
	  * resubscribed, which the clean session requires.
	  */
	 public void connect()
	  {	
		  Log.i("ZTMQTT.java 348行","调用了connect 函数");
		 Thread connect_thread=new Thread(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 client.connect(options);				 
					 resubscription_all_topci();
					 Message msg=new Message();
					 Bundle bun=new Bundle();
					 bun.putString("Message","连接成功");
					 msg.setData(bun);	
					 msg.what=connected_statu_change;					 
					 Receive_msg_handler.sendMessage(msg);
					 Log.i("ZTMQTT.java 366行","连接成功");
				 } catch (Exception e) {
					 e.printStackTrace();
					 Log.e("ZTMQTT", "捕捉到异常"+e.toString());
					 Message msg=new Message();
					 msg.what=connected_statu_change;
					 Bundle bun=new Bundle();
					 bun.putString("Message","连接失败,发成异常");
					 msg.setData(bun);
					 Receive_msg_handler.sendMessage(msg);
				 }
				 
			 }
		 });		 
     	 connect_thread.start();		 
	  } 

	 /**
	  * Stops the client, the monitor and the sender thread, and returns true only when the client
	  * reports disconnected and has been closed. With a null client nothing is stopped and false
	  * is returned. If client.disconnect throws, the scheduler and sender keep running and the
	  * handler gets the exception message.
	  */
	 public boolean disconnect()
	  {		  
		 Log.i("ZTMQTT.java 387行","调用了disconnect 函数");
		  boolean is_disconnect_ok=false;		 
		  if(client!=null)
		  {
			  Message msg=new Message();
			  msg.what= connected_statu_change;
			  Bundle bun=new Bundle();			   
			  
			  try
			  {
				  client.disconnect();	
				  scheduler.shutdown();
				  is_a_msgQueueSendThread_start=false;
				  // Interrupting makes a blocked take() throw InterruptedException. The loop
				  // catches it, sees the cleared flag, exits and clears the queue.
				  a_msgQueueSendThread.interrupt();
				  if(client.isConnected()==false)
				  {
					  client.close();
					  bun.putString("Message","服务器断开成功"); 
					  msg.setData(bun);
					  Receive_msg_handler.sendMessage(msg);
					  is_disconnect_ok=true;
				  }
				  else 
				  {
					  bun.putString("Message","服务器断开失败"); 
					  msg.setData(bun);
					  Receive_msg_handler.sendMessage(msg);
				  }
			  }//end of try
			  catch(Exception ex)
			  {
				  ex.printStackTrace();
				  bun.putString("Message","服务器断开异常"); 
				  msg.setData(bun);
				  Receive_msg_handler.sendMessage(msg);
			  }		  
		  }
		  return is_disconnect_ok;
	  }
	    
	 /**
	  * Runs only when the garbage collector finalizes the object, with no timing guarantee. It
	  * repeats the shutdown steps of disconnect without posting to the handler.
	  */
	 @Override
		public void finalize()//当GC引起对象销毁的时候,认为方法结束了
		{
			Log.i("ZTMQTT.java 434行","GC调用了finalize函数,把ZTMQTT.java对象杀了");
			try
			{
				 is_a_msgQueueSendThread_start=false;
				 if(msg_array_block_queue!=null)
				 {
					 // 放入一条消息,唤醒阻塞中的发送线程
					 ZTMQTT_msg aZtmqtt_msg=new ZTMQTT_msg();
					 aZtmqtt_msg.topicString="0";
					 aZtmqtt_msg.Msg="0";
					 aZtmqtt_msg.Quality_of_SerVer=0;
					 msg_array_block_queue.offer(aZtmqtt_msg);
					 
				 }
				 
				 	if(topicslist!=null)
				 	{
				 		topicslist.clear();
				 		// Set to null, which subscription, clear_all_topic and
				 		// resubscription_all_topci check for.
				 		topicslist=null;
				 	}
					 scheduler.shutdown();
					 if(client!=null)
					 {
						 if(client.isConnected())
						 client.disconnect();
						 client.close();
						 client=null;
					  }	
        	} 
			catch(MqttException e)
        	{
        		e.printStackTrace();
        		client=null;
        	}	
		
		}
	    
   /**
    * A single-thread scheduler runs this check at once and then every 2 seconds. When the client
    * is down and the network is up, it closes the old client, builds a new one and starts a
    * connect. While the link stays up, the counter limits how many ticks resubscribe and when
    * success is reported.
    */
   private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
            	resubscription_count++;
            	if(client != null)
                {
            		Log.i("ZTMQTT.java"," 465行"+",startReconnect被调用到,连接监控器执行");
            		// A tick that finds the link down zeroes the counter, so the following ticks
            		// resubscribe three more times once the link is up.
            		if (! client.isConnected()) {            		   
            			resubscription_count =0;
            			Message msg=new Message();
                        Bundle bun=new Bundle();
                        msg.what=connected_statu_change;
                      if(NetworkTool.isNetworkConnected(context))
                      {
                    	  try {
							 client.close();
						} catch (MqttException e) {
							Log.i("ZTMQTT.java"," 501行"+",startReconnect中client未关掉");
							e.printStackTrace();
							// When close throws, the tick ends here and keeps the old client for
							// the next tick.
							return;//上一次连接尚未结束,保留旧客户端,下次再试
						}
                    	  client=null;                    	           	 
                    	  MQTT_init();
                    	  // connect() only starts the attempt on another thread, so this tick
                    	  // posts the failed state; the result arrives later from connect() with
                    	  // the same what code.
                    	  connect();
                    	 
                    	  Log.i("ZTMQTT.java"," 479行"+",startReconnect函数重连接成功"+"连接成功,马上订阅主题");
                          bun.putString("Message","连接状态:失败");
                          msg.setData(bun);
                          Receive_msg_handler.sendMessage(msg);
                      }
                      else
                      {
                    	  Log.i("ZTMQTT.java"," 479行"+",startReconnect函数,"+"网络未连接,没法进行重连操作");
                      }                    	                    	                                 
                   }/*end of if (! client.isConnected())*/
            	else if(resubscription_count==3)//连续保持连接时通知连接成功
            	{
            		Message msg=new Message();
                    Bundle bun=new Bundle();
                    bun.putString("Message","连接状态:成功");
                    msg.setData(bun);
                    msg.what=connected_is_ok;
                    Receive_msg_handler.sendMessage(msg);
            	}
            	
            	// This also runs on the tick that has just started a connect.
            	// resubscription_all_topci checks isConnected after its 50 ms pause, so it does
            	// nothing if the connect is still pending.
            	if(resubscription_count<4)
							ZTMQTT.this.resubscription_all_topci();
            	
            	
            	if(resubscription_count>65535)
            	{
            		// Keeps the counter bounded and above the window: at 4 there is no resubscribe
            		// and no success message.
            		resubscription_count=4;
            	}
          }/*end of if(client!=null)*/
            }
        }, 0 * 1000, 2 * 1000, TimeUnit.MILLISECONDS);
    }
   

  /*
  subscription,订阅/去订阅,主题
  */
  public void subscription(String topic,int qos,boolean sub,Context context) {
	  // Does nothing while disconnected, so a topic subscribed then is neither sent nor remembered
	  // for later replay.
	  ZTTopic aTopic=null;
	  
	  Log.i("ZTMQTT.java","522行执行到订阅函数");
	  boolean add_or_not=true;
	  if((client == null || !client.isConnected()))
	  {
		  Log.d("ZTMQTT", "订阅或退订主题失败,"+topic+"客户端未连接"); 
	  }
	  else
	  {
		  try {		 
			  if(sub){//subscribe this topic 订阅
				  if(topic!=null&&!topic.equals("")&&topicslist!=null)
		           {
		        	  // Topics are matched by string. A repeated topic keeps its first stored QoS
		        	  // in the list, while the broker call below uses the new qos.
		        	  for(int i=0;i<topicslist.size();i++)
					  {
						if(topicslist.get(i).topicString.equals(topic))
	          			{
							add_or_not=false;
							break;
						}//if结束
					  }//for结束
		        	  if(add_or_not==true&&topicslist!=null)
					  {
						aTopic=new ZTTopic();
		       			aTopic.Quality_of_SerVer=qos;
		       		    aTopic.topicString=topic;
					       topicslist.add(aTopic);//添加主题有两个要素，一个是主题，另一个是消息质量
					  }
					 // Restarting the counter at 1 makes the next ticks count 2 and 3, each
					 // sending all topics again, with connected_is_ok posted again at 3.
					 resubscription_count=1;//阻断重新订阅主题
					 client.subscribe(topic, qos);
		       }
			  Log.i("ZTMQTT.java","560行订阅主题成功,"+topic); 		 
			}
			else{//desubscribe this topic 退订
				// Matches are gathered first and removed in one call, so every list entry for the
				// topic is removed before the broker unsubscribe.
				ArrayList<ZTTopic> need_delArrayList=new ArrayList<ZTTopic>();
				if(topicslist!=null)
				{
					for(ZTTopic a : topicslist)
					{
						if(a.topicString.equals(topic))
						{
							need_delArrayList.add(a);
						}
						
					}
					topicslist.removeAll(need_delArrayList);
				}
			
        		
				client.unsubscribe(topic);
				Log.i("ZTMQTT", "578行退订主题成功,"+topic);
			}
			  
		} catch (MqttException e) {
			Log.e("ZTMQTT", "585订阅或退订主题异常,"+topic); 
			e.printStackTrace();
		} catch(Exception ex)
		{
			ex.printStackTrace();
			Log.e("ZTMQTT", "592订阅或退订主题异常,"+topic); 
		}
	 	  
	  }//if表达式的else   
  }//函数结束

  /*发出一个消息在某个主题上,消息先放入队列,由发送线程发出*/
  
  public void publish(String topic,String message,int qos,boolean retained,Context context) {
	  // Only adds to the queue: qos and retained are not stored, and the sender always publishes
	  // with QoS 2, not retained. offer does not block, so when 100 messages are pending the new
	  // one is dropped and false is logged.
	  Log.e("ZTMQTT.java 632行","调用到发送函数,发送的主题是"+topic);

			if(msg_array_block_queue!=null)
			{
				Log.e("ZTMQTT.java 677行","消息已放入fifo前,队列中个数"+msg_array_block_queue.size());
				ZTMQTT_msg aZtmqtt_msg = new ZTMQTT_msg();
				aZtmqtt_msg.topicString=topic;
				aZtmqtt_msg.Msg=message;
				aZtmqtt_msg.Quality_of_SerVer=qos;
				boolean temp=msg_array_block_queue.offer(aZtmqtt_msg);
				Log.e("ZTMQTT.java 682行","放入结果:"+temp+"放入后个数:"+msg_array_block_queue.size());
			}
			else
			{
				Log.e("ZTMQTT.java 683行","消息队列msg_array_block_queue是空 没法发送");
			}
 
  }
  
  
 /**
  * The only consumer of the static queue. It takes one message, waits while the client is
  * disconnected, publishes it and sleeps interval_of_publish_msg before the next one.
  */
 public class msgQueueSendThread extends Thread
 {	
	
	ZTMQTT_msg aZtmqtt_msg=null;
	 
	public void run() {			 
		 while(is_a_msgQueueSendThread_start==true)
		 {
			 try
			 {
				 if(Send_a_aol==true)
				 {
					 Send_a_aol=false;
					 if((client == null || !client.isConnected()))
					 {
						 Log.i("ZTMQTT.java","824行fifo太挤了,但是没联网,发送aol脉冲失败");
					 }
					 else
					 {
						 // Sent at QoS 1 from this thread before the next take, so it goes out
						 // ahead of the queued messages.
						 client.publish("/"+phon_numString+"/AOL", ("ZT518"+"@"+inner_mDeviceID).getBytes(), MQTT_QUALITY_OF_min_once, false);	
						 Log.i("ZTMQTT.java","820行fifo太挤了,插队发送一个aol脉冲");
					 }					 
				 } 
				 else
				 {
					 	
							 aZtmqtt_msg=msg_array_block_queue.take();//消息队列为空则阻塞
							 Log.i("ZTMQTT.java","771行fifo发送线程离开了阻塞状态");
							 // Messages are held, not dropped, while the link is down. Once
							 // disconnect or finalize clears the flag the wait ends, and the
							 // message is logged as failed unless the client is connected.
							 while(is_a_msgQueueSendThread_start==true&&(client == null || !client.isConnected()))
								 Thread.sleep(interval_of_publish_msg);//未连接时等待重连,消息不丢弃
							 if((client == null || !client.isConnected()) ||(aZtmqtt_msg==null))
							 {
								 Log.i("ZTMQTT.java","776行,线程"+"msgQueueSendThread"+",id="+
								 Thread.currentThread().getId()+"客户端未连接消息发送失败");
							 }
							 else
							 {
								 // A publish failure goes to the catch below, and the taken
								 // message is not put back.
								 client.publish(aZtmqtt_msg.topicString, aZtmqtt_msg.Msg.getBytes(), MQTT_QUALITY_OF_only_once, false);
								 Log.i("ZTMQTT.java","771行消息发送成功,主题"+aZtmqtt_msg.topicString+",消息"+aZtmqtt_msg.Msg+
								 "fifo中还剩"+msg_array_block_queue.size()+"条没法");
							 }
				 }				 
				 Thread.sleep(interval_of_publish_msg);
				 
			 }//END OF TRY											 
			 catch (Exception e) {
				 Log.i("ZTMQTT.java","781行,线程"+"msgQueueSendThread"+",id="+
						 Thread.currentThread().getId()+"消息发送,遇到异常");
				e.printStackTrace();
			 }			 
		 }
		 /************************* while 结束而代表不再需要这个消息发送线程********/
		if(msg_array_block_queue!=null)
		{
			 // Clearing the static queue on exit also discards messages offered through any other
			 // instance.
			 msg_array_block_queue.clear();
		}		
		Log.i("ZTMQTT.java","线程"+"msgQueueSendThread"+",id="
		 +Thread.currentThread().getId()+"被销毁");
	}//END OF RUN()
  }//END OF CLASS
 
 
 /**
  * Publishes one message directly on its own thread with the given qos, without using the queue.
  * It makes one attempt, always sends retained as false, and with an unconnected client only
  * writes a log line.
  */
 class publish_Thread extends Thread
 {		 
	 String topic="";
	 String message="";
	 int qos= MQTT_QUALITY_OF_only_once;
	 boolean retained=false;
	 Context context=null;
	 int retry_count=0;
	 //构造函数
	 publish_Thread (String atopic,String amessage,int aqos, boolean aretained,Context acontext)
	{		  
	    topic=atopic;
	    message=amessage;
	    qos=aqos;
	    retained=aretained;
	    context=acontext;
	}
	@Override
	public void run() {	
		//MQTT消息发布
		Thread.currentThread().setName("publish_Thread"+"推送消息线程"+Thread.currentThread().getId());
		  try {		 
			  if(client == null || !client.isConnected())
			  {
		  			System.out.println( "客户端未连接"+"主题:"+topic+"消息:"+message);
		  			Log.e("ZTMQTT", "发布消息失败,客户端未连接"+topic); 
		 	  }
			  else
			  {
				  client.publish(topic, message.getBytes(), qos, false);
				  Log.e("ZTMQTT.java", "686行,publish_"+"Thread线程的run方法"+"消息发送成功主题:"+topic+"消息:"+message); 
			  }
		 		 
		} catch (MqttException e) {
			Log.e("ZTMQTT.java", "686行,publish_"+"Thread线程的run方法"+"消息发送失败 遇到异常主题:"+topic+"消息:"+message); 
			e.printStackTrace();
		}		
	}
 }
  
  
  
 /**
  * Empties the local topic list so later reconnects send nothing again; subscriptions at the
  * broker stay as they are.
  */
 public void clear_all_topic()
 {
	 if(topicslist!=null)
	 topicslist.clear();
 }
  
  /*重新订阅所有主题,主要是为了防止断网重连*/
  public void resubscription_all_topci(){
	// Runs on a new thread so callers, including the monitor and the connect thread, do not wait
	// on the subscribe calls. Iterating the copy-on-write list walks a snapshot, so topics added
	// or removed meanwhile cause no error. The first MqttException ends the loop, and the
	// remaining topics wait for the next call.
	new Thread(new Runnable() {			
		@Override
		public void run() {
			
			Thread.currentThread().setName("resubscription_all_topci线程"+Thread.currentThread().getId());
			Log.i("ZTMQTT.java","629行,"+"resubscription_all_topci的run函数被调用到");	
			try {
				// An interrupted pause is ignored, and the subscriptions still run.
				Thread.sleep(50);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			try{
				if(client!=null&&client.isConnected()&&topicslist!=null)
				 {
					for(ZTTopic a : topicslist)
					{
						
						client.subscribe(a.topicString, a.Quality_of_SerVer);//连接成功后,在同一个socket上订阅主题
						Log.i("ZTMQTT.java","643行,"+"resubscription_all_topci函数"+"主题"+a.topicString+"已经重订阅");					
					}
				 }
			  }
			catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}).start();
  	
	
  }  
}//class ZTMQTT
