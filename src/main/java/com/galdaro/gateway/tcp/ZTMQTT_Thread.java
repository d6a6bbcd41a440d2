/*
 * Keeps one gateway device logged into its account's MQTT broker, and keeps only one device per
 * account active. The run() loop tears down the previous session and checks six start conditions:
 * network, stored account, user name, password, HTTP login and phone number. It then opens a
 * ZTMQTT connection, subscribes to the phone number's AOL and LOGINOUT topics, and blocks on
 * Object_Thread_lock until Restart_the_Thread() wakes it for another pass. If no other device's
 * AOL message arrives within a 6 s window, the session goes normal: the device announces itself on
 * AOL every 3 s, rechecks its login every 5 minutes, treats its own AOL echo as a heartbeat, and
 * subscribes to the phone-client topics. messageArrived routes each incoming message by topic to a
 * phone-client join task, a client's input thread, collision handling or forced-logout handling.
 * Network loss, failed checks, a foreign logout and a lost heartbeat all share one recovery path:
 * Restart_the_Thread() and a full rebuild.
 */
package com.galdaro.gateway.tcp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdaro.gateway.Http.EncryptUtil;
import com.galdaro.gateway.Http.HttpWebService;
import com.galdaro.gateway.util.Constants;
import com.galdaro.gateway.util.DateUtil;
import com.galdaro.gateway.util.NetworkTool;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Thread that owns the whole MQTT session and is started by its own constructor. The static fields
 * (device id, app, context, client map) are overwritten by each construction, so getInstance() and
 * the static helpers see the values of the most recently built instance.
 */
public class ZTMQTT_Thread extends Thread {
    /**
     * 单例模式,但是直到这个线程对象没有建立之前, 是不能调用getInstance()方法的
     */
           private  static ZTMQTT_Thread instance;
            /**
             * Device id this gateway sends after the command prefix. An incoming AOL or LOGINOUT
             * id equal to it is treated as the device's own message.
             */
            public static String mDeviceID;
            public static App app=null;
            /**
             * Current session state, one of the three values below. The scheduled tasks test it on
             * every run to decide whether to keep working or shut themselves down.
             */
            private int FSM_ZTMQTT_Thread;
            /**
             * State values. 0 means no session yet, 1 means connected and waiting out the
             * collision window, and 2 means normal operation. run() sets 0 at each pass and 1
             * after connecting. The 6 s window timer moves 1 to 2, and another device's AOL
             * message moves the state back to 1.
             */
            private static int FSM_ZTMQTT_Thread_Not_launch       =0;
            private static int FSM_ZTMQTT_Thread_Unique_Detection =1;
            private static int FSM_ZTMQTT_Thread_Normal           =2;
            /**
             * These three values are passed as MQTT QoS levels: 0 is at most once, 1 is at least
             * once and 2 is exactly once. Publishes here use 1 (and 2 for the join reply);
             * subscriptions use 2.
             */
            public static int MQTT_QUALITY_OF_max_once      = 0;
            public static int MQTT_QUALITY_OF_min_once      = 1;
            public static int MQTT_QUALITY_OF_only_once     = 2;
            /**
             * Value of Message.what on messages posted to a phone client's input-thread handler in
             * Mobile_client_Interaction.
             */
            private static int MQTT_Msg                        =1;
            public static Context context=null;

            /**
             * Bitmask of start conditions gathered in run(): 1 is network, 2 is account record, 4
             * is user name, 8 is password, 0x10 is HTTP login and 0x20 is phone number. A
             * connection is opened only when all six bits are set, 1+2+4+8+16+32 = 63.
             */
            private  static    int bit_field_of_Thread_Start_Thread=0;
            /**
             * Monitor run() waits on between passes. Restart_the_Thread() notifies it to start the
             * next pass.
             */
            public    static  Object  Object_Thread_lock=new Object();
            /**
             * Login permission persisted in the "canlogin" preferences under "can_login". It is
             * reread at the start of every pass and cleared when another device takes the account
             * over through the LOGINOUT topic.
             */
            public    static  boolean can_login=false;
            /**
             * Set to the current time when a forced logout clears can_login.
             */
            public    static  String can_login_time="";
            /**
             * Set true at the start of each pass and when another device's AOL message arrives.
             * Set false when the device's own AOL echo arrives or when the collision window ends
             * in normal state.
             */
            boolean Flag_IS_OCcupy_By_someone = true;
            private boolean isStart = true;
            public ZTMQTT aZtmqtt = null;
            private String  user_name = "";
            private String  PassWord ="";
            private String  Phone_number="";
            /**
             * Command prefix on every AOL, LOGINOUT and MCL payload. It is six characters long,
             * which is why receivers strip it with substring(6).
             */
            private String  pixf_of_cmd="ZT518@";
            /**
             * True while a session is being rebuilt. While it is set, a network-loss message from
             * the handler is ignored, so the connecting phase cannot trigger another restart. It
             * is cleared only after a connection succeeds.
             */
            private boolean flage_Jitter_of_connect = true;
            private Timer   monitoring_timer      = null;
            private TimerTask  monitoring_timertask = null;
            private Timer   Login_out_timer      = null;
            private TimerTask  Login_out_timerTask = null;
            /**
             * Heartbeat counter. monitoring_timer_runner decrements it every 3.5 s, and
             * Unique_Detection resets it to 4 whenever the device's own AOL message comes back.
             * Reaching 0 triggers a restart.
             */
            private int          monitoring = 4;
            private ScheduledExecutorService check_Anti_collision_scheduler=null;
            private ScheduledExecutorService check_UserName_password_change_scheduler=null;
            private ScheduledExecutorService Periodicity_Send_Account_Occupy_scheduler=null;
            private ExecutorService executor;
            private SharedPreferences sharedPreferences_canlogin;
            /**
             * Phone clients keyed by client id, each holding its input and output threads.
             * Mobile_client_join_Task fills it, Mobile_client_Interaction reads it, and run()
             * clears it at the start of every pass.
             */
            public static HashMap<String,ZTMobile_client> map_of_client;
            private OutputThreadMap map;
            private HttpWebService hws;
            /**
             * 构造函数 ,构造函数中建立线程 进行登录同时启动
             * **/
             public ZTMQTT_Thread(String ID, App app_instance) {
                 // The static app, device id and context are replaced here, so the last
                 // constructed instance defines them for getInstance() and the static helpers.
                 app = app_instance;
                 this.mDeviceID = ID;
                 this.context = app_instance.getApplicationContext();
                 sharedPreferences_canlogin  = app.getSharedPreferences("canlogin", Context.MODE_PRIVATE);
                 // Defaults to false, so a device with no stored value stays offline until true is
                 // written to these preferences.
                 can_login = sharedPreferences_canlogin.getBoolean("can_login", false);
                 this.instance = this;
                 this.isStart = true;
                 map = OutputThreadMap.getInstance();
                 ArrayBlockingQueue<HashMap<String,ZTMobile_client>> map_of_client_temp
                         = new ArrayBlockingQueue<HashMap<String,ZTMobile_client>>(30);
                 // Cached pool that runs one Mobile_client_join_Task per join message received on
                 // the MCL topic.
                 executor = Executors.newCachedThreadPool();
                 FSM_ZTMQTT_Thread = FSM_ZTMQTT_Thread_Not_launch;
                 Log.v("ZTMQTT_Thread.java 线程构造函数","线程构造函数已经调用" + ID);
                 hws = new HttpWebService(app_instance.getApplicationContext());
                 map_of_client = new HashMap<>();
                 // start() comes last, so run() sees every field assigned above. handler and
                 // messageArrived are field initializers and are already set before this body
                 // runs.
                 this.start();
        }

        /**
         * Clearing isStart ends run()'s loop only once the current pass finishes. A pass blocked
         * in wait() first needs a Restart_the_Thread() notify to get there.
         */
        public void setStart(boolean aStart) {
            isStart = aStart;
        }

        /**
         * Each pass resets everything to a clean state, then either schedules a retry or builds a
         * new session, and finally blocks on Object_Thread_lock. An exception caught below skips
         * that wait, so the next pass starts after only the 500 ms sleep.
         */
        @Override
            public void run() {
                Log.v("ZTMQTT_Thread.java 线程构造函数","run函数已经调用");
                while (isStart) {
                    // -1 marks that no session is confirmed. Unique_Detection sets it to 0 when
                    // the device's own AOL echo arrives.
                    Constants.MQTTSTART = -1;
                    bit_field_of_Thread_Start_Thread = 0;
                    flage_Jitter_of_connect = true;
                    Log.v("ZTMQTT_Thread.java 线程构造函数","run函数的死循环进行一次");
                    try {
                       Thread.sleep(500);
                        Flag_IS_OCcupy_By_someone =true;
                        user_name = "";
                        PassWord = "";
                        Phone_number = "";
                        // Reread on every pass, so a value stored elsewhere after a forced logout
                        // takes effect on the next pass.
                        can_login =sharedPreferences_canlogin.getBoolean("can_login", false);
                        FSM_ZTMQTT_Thread = FSM_ZTMQTT_Thread_Not_launch;
                        // 关闭其他的子线程,子定时器
                        if (check_Anti_collision_scheduler != null) {
                            check_Anti_collision_scheduler.shutdownNow();
                        }
                        // 关闭其他的子线程,子定时器
                        if (check_UserName_password_change_scheduler != null) {
                            check_UserName_password_change_scheduler.shutdownNow();
                             Log.e("ZTMQTT_Thread.java", "676行关闭用户名检测定时器");
                        }
                        // 关闭其他的子线程,子定时器
                        if (Periodicity_Send_Account_Occupy_scheduler != null) {
                            Periodicity_Send_Account_Occupy_scheduler.shutdownNow();
                             Log.e("ZTMQTT_Thread.java", "682行关闭周期性发送占用消息定时器");
                        }

                        // Cancelling the Timer discards its scheduled task too, so both references
                        // are dropped together. The next check covers a task left without a timer.
                        if (monitoring_timer != null) {
                            monitoring_timer.cancel();
                            monitoring_timer     = null;
                            monitoring_timertask = null;
                        }

                        if (monitoring_timertask != null) {
                            monitoring_timertask.cancel();
                            monitoring_timertask = null;
                        }
                        if (Login_out_timer != null) {
                            Login_out_timer.cancel();
                            Login_out_timer     = null;
                        }
                        if (Login_out_timerTask != null) {
                            Login_out_timerTask.cancel();
                            Login_out_timerTask = null;
                        }
                        monitoring = 4;
                        // Client entries and their threads belong to the previous connection and
                        // are forgotten here.
                        map_of_client.clear();
                        // The previous connection's topic list is emptied and finalize() is called
                        // explicitly to release its resources before a new ZTMQTT replaces it.
                        if (aZtmqtt != null) {
                            if (aZtmqtt.topicslist != null) {
                                aZtmqtt.topicslist.clear();
                            }
                            aZtmqtt.finalize();
                            aZtmqtt = null;
                            /**清除上一次MQTT连接上挂载的资源 **/
                        }

                        // Without permission no connection is attempted. The pass sleeps 5 s and
                        // asks Restart_the_Thread to wake it 2 s later, so can_login is polled
                        // about every 7.5 s (500 + 5000 + 2000 ms).
                        if( can_login == false){
                            Thread.sleep(5000);
                            Restart_the_Thread();
                            Constants.MQTTSTART = -1;
                             Log.e("ZTMQTT_Thread.java", "348行你被挤下线");
                        }
                        else {
                        // Any failed check resets the field to 0. Later checks can still OR in
                        // higher bits, but the lost low bits keep the total below 63. For example,
                        // a null user name gives 0, then 8 | 0x10 | 0x20 = 56.
                        if (NetworkTool.isNetworkConnected(app.getApplicationContext())) {
                            bit_field_of_Thread_Start_Thread |= 1;
                            String temp = app.getDb().getConfiger("account"); // 读出账号
                            if (temp == null) {
                                bit_field_of_Thread_Start_Thread = 0;
                                Log.v("ZTMQTT_Thread.java run函数 128行", "数据库中没有用户注册信息");
                                //说明没有注册,这一轮大循环不做
                            } else
                            { bit_field_of_Thread_Start_Thread |= 2;  }
                            if (temp != null) {
                                JSONObject jsonObject = new JSONObject(temp);
                                user_name = jsonObject.getString("account"); //读出账号
                                // The password is stored encrypted in the account JSON and is
                                // decrypted with EncryptUtil.aesDecrypt before it is used for the
                                // HTTP login.
                                PassWord = EncryptUtil.aesDecrypt(jsonObject.getString("password"), "YOUR_AES_KEY_16B");
                                if (user_name == null) {  bit_field_of_Thread_Start_Thread = 0; }
                                else                   {  bit_field_of_Thread_Start_Thread |= 4;}
                                if (PassWord == null) { bit_field_of_Thread_Start_Thread = 0; }
                                 else                 { bit_field_of_Thread_Start_Thread |= 8;}
                                 // HTTP login through HttpWebService must succeed before any MQTT
                                 // connection. On success the account record is read again, and
                                 // the phone number is taken from that fresh copy.
                                 if (hws.login(user_name, PassWord)) {
                                     bit_field_of_Thread_Start_Thread |= 0x10;
                                     Log.v("ZTMQTT_Thread.java run函数 136行", "登录成功");
                                     Thread.sleep(10);
                                     temp = null;
                                     temp = app.getDb().getConfiger("account");
                                     jsonObject = null;
                                     jsonObject = new JSONObject(temp);
                                     Phone_number = jsonObject.getString("Phone_number");
                                     jsonObject = null;
                                     // An empty phone number would turn every topic into a form
                                     // like "//AOL", so it blocks the start.
                                     if (Phone_number != null && !Phone_number.isEmpty()) {
                                         bit_field_of_Thread_Start_Thread |= 0x20;
                                     } else {
                                         bit_field_of_Thread_Start_Thread = 0;
                                     }
                                 } else {
                                     bit_field_of_Thread_Start_Thread = 0;
                                     Log.v("ZTMQTT_Thread.java run函数161行", "登录失败,1s后系统尝试启动");
                                 }
                            }
                         } else {
                             bit_field_of_Thread_Start_Thread = 0;
                             Log.e("ZTMQTT_Thread", "没有联网 不启动ZTMQTT_Thread,1s后重试");
                         }
                        //六个启动条件全部满足(值为63)才建立MQTT连接
                         Log.e("ZTMQTT_Thread", "当前bit_field_of_Thread_Start_Thread的值是:"
                                                               + bit_field_of_Thread_Start_Thread);

                         // Any value other than 63 leaves this pass without a connection and
                         // schedules another pass through Restart_the_Thread.
                         if (bit_field_of_Thread_Start_Thread == 63) {
                             // The handler is given to ZTMQTT so it can report connection events
                             // back here; case 3 below is network loss.
                             aZtmqtt = new ZTMQTT(context, handler, mDeviceID);
                             int wait_times = 0;
                             // Polls up to 6 times, 2 s apart, giving the connection about 12 s
                             // before this pass gives up and restarts.
                             while ((aZtmqtt.client.isConnected()) == false && wait_times < 6) {
                                 Thread.sleep(2000);
                                 wait_times++;
                                 Log.e("ZTMQTT_Thread", "199行,连接尝试一次,尝试次数"+wait_times);
                             }
                             if((aZtmqtt.client.isConnected()) == true){
                                 Log.e("ZTMQTT_Thread", "247行,尝试"+wait_times+"次后连接成功!");
                                 // The phone number and the message listener are attached only
                                 // after the connection is up.
                                 aZtmqtt.phon_numString = Phone_number;
                                 aZtmqtt.SetOnMqtt_Message_Receive_Listener(messageArrived);
                                 Thread.sleep(100);

                                 // During detection only the AOL and LOGINOUT topics are
                                 // subscribed. The phone-client and personal-push topics wait for
                                 // normal state.
                                 Subscription_Mobile_AOL();
                                 Subscription_Mobile_LOGINOUT();
                                 // Announces this device on LOGINOUT. Another device on the same
                                 // account that receives the announcement drops offline in
                                 // Login_Out_message.
                                 Timer_Login_Out();
                               
                                 Thread.sleep(100);
                                 // The state must be set before the 6 s timer starts, because the
                                 // timer only advances from this state.
                                 FSM_ZTMQTT_Thread = FSM_ZTMQTT_Thread_Unique_Detection;
                                 Timeout_of_check_Anti_collision();
                                 // From here on, a network-loss message from the handler can
                                 // trigger a restart.
                                 flage_Jitter_of_connect = false;
                             }
                             else { /**如果连接没有建立成功,那么就要重新开始**/
                                 Log.e("ZTMQTT_Thread", "247行,尝试"+wait_times+"次后连接失败,准备重启线程重连连接");
                                 Restart_the_Thread();
                                 Constants.MQTTSTART = -1;
                             }
                         }else{
                             Restart_the_Thread();
                             Constants.MQTTSTART = -1;
                         }
                        }
                            Log.e("ZTMQTT_Thread.java", "260行,线程走完一遍,进入阻塞状态");
                             // wait() must be called while holding the monitor. The pass parks
                             // here until the notify in Restart_the_Thread.
                             synchronized (Object_Thread_lock) {
                                 Object_Thread_lock.wait();
                             }
                            Log.e("ZTMQTT_Thread.java", "265行,线程被激活");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
                // Reached only after isStart has been cleared.
                Log.v("ZTMQTT_Thread.java 188行","run函数意外退出了while循环" + isStart);
            }

                /**
                 * 返回唯一性检测客户端独占的主题
                 */
                private String Get_Unique_Detection_topic() {
                    // Builds "/" + phone number + "/AOL". For example, phone "123" gives
                    // "/123/AOL". Phone_number is "" at the start of each pass, so before it is
                    // read the topic is "//AOL".
                    String tempString="";
                    if (Phone_number != null) {
                        tempString = "/" + Phone_number + "/AOL";
                    }
                    return tempString;
                }

                /**
                 * Topic on which devices announce a new login. Phone "123" gives "/123/LOGINOUT".
                 */
                private String Get_Login_Out_topic() {
                    String tempString="";
                    if (Phone_number != null) {
                        tempString = "/" + Phone_number + "/LOGINOUT";
                    }
                    return tempString;
                }

                /*
                 * 返回个人信息推送的唯一主题
                 * */
                private String Get_Personal_push_topic() {
                    // Phone "123" gives "/123/Personal_push"; messageArrived only logs what
                    // arrives on it.
                    if (Phone_number != null) {
                        return "/" + Phone_number + "/Personal_push";
                    } else { return ""; }
                }

                /**
                 * 返回用于接收手机客户端消息的唯一主题
                 */
                private String Get_Mobile_client_Listening_topic() {
                    // Phone clients send their join requests on this topic. Phone "123" gives
                    // "/123/MCL".
                    if (Phone_number != null) {
                        return "/" + Phone_number + "/MCL";
                    } else { return ""; }
                }

                /**
                 * Ends with a slash, so startsWith matches only per-client topics such as
                 * "/123/MC2S/P1" and never "/123/MCL".
                 */
                private String Get_prefix_of_Mobile_client_MC2S() {
                if (Phone_number != null) { return "/" + Phone_number+ "/MC2S/";}
                else {return "";}
                }
        
                /**
                 * 启动唯一性检测的定时器：
                 * 6秒后仍处于唯一性检测状态,则进入正常状态并打开各个子功能.
                 */
                private void Timeout_of_check_Anti_collision() {
                    Log.v("ZTMQTT_Thread.java 246行","执行到了Timeout_of_check_Anti_collision的调用点");
                    // Runs its task once, 6000 ms from now. The field lets run() and
                    // Unique_Detection cancel it.
                    check_Anti_collision_scheduler =
                            Executors.newSingleThreadScheduledExecutor();
                    check_Anti_collision_scheduler.schedule(
                                       new Runnable() { public void run() {
                                                          Log.v("ZTMQTT_Thread.java 254行","执行到了Timeout_of_check_Anti_collision的run方法");
                                                           // Unique_Detection cancels and recreates this
                                                           // scheduler on every foreign AOL message, so the 6 s
                                                           // window restarts each time. Only a full quiet
                                                           // window reaches the body below.
                                                           if(FSM_ZTMQTT_Thread == FSM_ZTMQTT_Thread_Unique_Detection){
                                                                 Flag_IS_OCcupy_By_someone = false;
                                                                 FSM_ZTMQTT_Thread = FSM_ZTMQTT_Thread_Normal; //MQTT通道全盘打开 各个子功能开始执行
                                                                 Timeout_of_check_UserName_password_change(); //每隔5分钟检测一下当前用户名密码
                                                                 Timeout_of_Periodicity_Send_Account_Occupy();
                                                                 Subscription_Mobile_client_Listening(); //打开订阅所有的手机连接
                                                                 Subscription_Personal_push();

                                                                 // Clears the held-by-another-device mark that
                                                                 // Unique_Detection sets.
                                                                 Constants.MQTTHOLD = -1;
                                                                 // The heartbeat starts only in normal state,
                                                                 // alongside the periodic AOL publishing whose echoes
                                                                 // keep it alive.
                                                                 monitoring_timer_runner();
                                                            }
                                                        }                                          }, 6000, TimeUnit.MILLISECONDS);
                }


        /**
         * Any earlier timer and task are cancelled first, so only one announcement series runs at
         * a time.
         */
        private void Timer_Login_Out() {
            if (Login_out_timer != null) {
                Login_out_timer.cancel();
                Login_out_timer     = null;
            }
            if (Login_out_timerTask != null) {
                Login_out_timerTask.cancel();
                Login_out_timerTask = null;
            }

            Login_out_timerTask = new TimerTask() {
                // Counts publishes made by this task instance.
                int wait =0;
                @Override
                public void run() {
                    // Scheduled with delay 0 and period 500 ms, this makes 8 publishes at 0, 500,
                    // …, 3500 ms, close to the 4 s in the note below. After the eighth, the timer
                    // cancels itself.
                    if(wait < 8) {
                        // Payload is the prefix plus this device's id, sent at QoS 1 without the
                        // retained flag.
                        aZtmqtt.publish(Get_Login_Out_topic(),
                                pixf_of_cmd + mDeviceID,
                                MQTT_QUALITY_OF_min_once, false, context);
                        wait = wait + 1;
                        if (wait >= 8) {
                            if (Login_out_timer != null) {
                                Login_out_timer.cancel();
                                Login_out_timer = null;
                            }
                            if (Login_out_timerTask != null) {
                                Login_out_timerTask.cancel();
                                Login_out_timerTask = null;
                            }
                        }
                    }

                }
            };
            Login_out_timer = new Timer();
            Login_out_timer.schedule(Login_out_timerTask, 0, 500);
            /**定时器进行4秒钟**/
        }



                /**
                 * 打开订阅所有的手机连接
                 */
                private void Subscription_Mobile_client_Listening() {
                    // Subscribes in a fresh thread after 50 ms, the same pattern as
                    // subscription_later. It is skipped when the client is not connected, and
                    // exceptions are only printed.
                    Log.v("ZTMQTT_Thread.java 246行","执行到了Subscription_Mobile_client_Listening的调用点");
                            new Thread(new Runnable() {
                            public void run() {
                                    try { Thread.sleep(50);
                                      }catch(InterruptedException e){
                                      e.printStackTrace();
                                  }
                                try {
                                    if (aZtmqtt.client.isConnected() == true) {
                                        aZtmqtt.subscription(Get_Mobile_client_Listening_topic(),
                                                MQTT_QUALITY_OF_only_once, true, context);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                  }
                            }
                    }).start();
                }



                /**
                 * 打开个人推送的唯一主题
                 */
                private void Subscription_Personal_push() {
                    // Same pattern as subscription_later, for the personal-push topic.
                    Log.v("ZTMQTT_Thread.java 246行","执行到了Subscription_Personal_push的调用点");
                    new Thread(new Runnable() {
                        public void run() {
                            try { Thread.sleep(50);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            try {
                                if (aZtmqtt.client.isConnected() == true) {
                                    aZtmqtt.subscription(Get_Personal_push_topic(),
                                            MQTT_QUALITY_OF_only_once, true, context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }


                /**
                 * 订阅唯一性检测主题(AOL)
                 */
                private void Subscription_Mobile_AOL() {
                    subscription_later(Get_Unique_Detection_topic());
                }


                /**
                 * 订阅下线主题(LOGINOUT)
                 */
                private void Subscription_Mobile_LOGINOUT() {
                    subscription_later(Get_Login_Out_topic());
                }


                /**
                 * 50毫秒后在新线程里订阅主题，如 Subscription_Personal_push
                 */
                private void subscription_later(final String topic) {
                    // topic is final so the anonymous Runnable can capture it. The subscribe is
                    // skipped if the client is not connected when the 50 ms sleep ends.
                    Log.v("ZTMQTT_Thread.java","订阅主题" + topic);
                    new Thread(new Runnable() {
                        public void run() {
                            try { Thread.sleep(50);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            try {
                                if (aZtmqtt.client.isConnected() == true) {
                                    aZtmqtt.subscription(topic, MQTT_QUALITY_OF_only_once, true, context);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }


                /**
                 * 退订除唯一性检测主题和下线主题以外的所有主题
                 */
                private void unSubscription_ALL() {
                    // AOL and LOGINOUT stay subscribed, so the device can still see collisions and
                    // forced logouts after dropping back to detection state.
                    Log.v("ZTMQTT_Thread.java470行","执行到了unSubscription_ALL的调用点");
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(50);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }

                            try {
                                   if (aZtmqtt.topicslist != null) {
                                       // Matching topics are collected and removed after the loop.
                                       // Removing them from topicslist inside the for-each would
                                       // throw ConcurrentModificationException.
                                       ArrayList<ZTTopic> need_delArrayList=new ArrayList<ZTTopic>();
                                       for (ZTTopic topic:
                                        aZtmqtt.topicslist) {
                                               if((topic.topicString.equals(Get_Unique_Detection_topic()) != true )
                                                   &&
                                                  (topic.topicString.equals(Get_Login_Out_topic()) != true)){
                                                   need_delArrayList.add(topic);
                                                   Log.e("ZTMQTT_Thread.java","685行开始退订主题" + topic.topicString);
                                                   // Unsubscribes through the Paho client directly; the
                                                   // local list is updated afterwards by removeAll.
                                                   aZtmqtt.client.unsubscribe(topic.topicString);
                                                   Log.e("ZTMQTT_Thread.java","685行他没有飞出去");
                                               }
                                       }
                                       aZtmqtt.topicslist.removeAll(need_delArrayList);

                                    }
                            } catch (Exception e) {
                                Log.e("ZTMQTT_Thread.java", "512行unSubscription_ALL线程异常");
                                e.printStackTrace();
                            }
                          }
                    }).start();
                }
            

                private void Timeout_of_check_UserName_password_change() {
                    Log.v("ZTMQTT_Thread.java 338行","执行到了Timeout_of_check_UserName_password_change的调用点");
                    // First run 300000 ms (5 minutes) from now, then every 5 minutes.
                    check_UserName_password_change_scheduler = Executors.newSingleThreadScheduledExecutor();
                    check_UserName_password_change_scheduler.scheduleAtFixedRate(
                                                   new Runnable() {
                                                   public void run() {
                                                    try{
                                                     Log.v("ZTMQTT_Thread.java 348行","执行到了Timeout_of_check_UserName_password_change的run方法");
                                                    // Outside normal state the scheduler shuts itself
                                                    // down. run() or the collision window creates a new
                                                    // one later.
                                                    if(FSM_ZTMQTT_Thread == FSM_ZTMQTT_Thread_Normal) {
                                                      String temp = app.getDb().getConfiger("account");
                                                      JSONObject jsonObject = new JSONObject(temp);
                                                      user_name = jsonObject.getString("account"); //读出账号
                                                      PassWord = EncryptUtil.aesDecrypt(jsonObject.getString("password"), "YOUR_AES_KEY_16B");
                                                      // If the network is down or credentials are missing,
                                                      // this round is skipped without a restart.
                                                      if(user_name != null && PassWord != null &&
                                             NetworkTool.isNetworkConnected(app.getApplicationContext())) {
                                                          boolean login_is_ok=false;
                                                          // Up to 4 attempts with a 2 s sleep after each
                                                          // failure, so a fully failing round spends about 8 s
                                                          // sleeping before it restarts.
                                                          for (int try_time=0; try_time<4; try_time++){
                                                            if(hws.login(user_name,PassWord)){
                                                            login_is_ok = true;
                                                            break;
                                                          }else
                                                          { Thread.sleep(2000);}
                                                        }
                                                       jsonObject = null;
                                                       // A restart happens only when all four attempts
                                                       // failed.
                                                       if(login_is_ok == false) { Restart_the_Thread(); Constants.MQTTSTART=-1;}
                                                     }
                                                   }else{check_UserName_password_change_scheduler.shutdownNow();}
                                                } catch (Exception e) { e.printStackTrace(); }
                                                }
                                                }, 300000, 300000, TimeUnit.MILLISECONDS);
                }

                private void Timeout_of_Periodicity_Send_Account_Occupy() {
                    Log.v("ZTMQTT_Thread.java 395行","执行到了Timeout_of_Periodicity_Send_Account_Occupy的调用点");
                    Periodicity_Send_Account_Occupy_scheduler = Executors.newSingleThreadScheduledExecutor();

                    // Runs immediately, then every 3000 ms. These periodic AOL publishes come back
                    // as the device's own echo in Unique_Detection and keep the heartbeat counter
                    // reset.
                    Periodicity_Send_Account_Occupy_scheduler.scheduleAtFixedRate(
                                                         new Runnable() {
                        public void run() {
                            try {
                                Log.v("ZTMQTT_Thread.java 404行","执行到了Timeout_of_Periodicity_Send_Account_Occupy的run方法");
                                if(FSM_ZTMQTT_Thread == FSM_ZTMQTT_Thread_Normal) {
                                 // nextInt(500) on a Random seeded with 500 gives a delay in the
                                 // range 0..499 ms before each publish.
                                 int next_time = new Random(500).nextInt(500);
                                 Thread.sleep(next_time);

                                 // 发送队列积压时只做标记,否则直接发送占用消息
                                 if(ZTMQTT.msg_array_block_queue.size() > 2){
                                     aZtmqtt.Send_a_aol = true;
                                 }else {
                                     aZtmqtt.publish(Get_Unique_Detection_topic(),
                                             pixf_of_cmd + mDeviceID,
                                             MQTT_QUALITY_OF_min_once, false, context);
                                 }

                                         }else{ Periodicity_Send_Account_Occupy_scheduler.shutdownNow();}
                                   } catch (Exception e) { e.printStackTrace(); }}
                                                         }, 0, 3000, TimeUnit.MILLISECONDS);
                     }

                private void Login_Out_message(String topicName, MqttMessage message) {
                    try {
                        String client_ID = message.toString();
                        // Payloads without the prefix are ignored. substring(6) strips it, so
                        // "ZT518@GW2" becomes "GW2".
                        if (client_ID.startsWith(pixf_of_cmd)) {
                            client_ID = client_ID.substring(6, client_ID.length());
                            // The device also receives its own LOGINOUT announcements, and those
                            // do nothing. So does any message arriving after permission is already
                            // gone.
                            if( (client_ID.equals(mDeviceID) == true)
                                    || !can_login){}
                            else{
                                // Permission is cleared in memory and committed to preferences, so
                                // the rebuilt pass rereads false and stays offline.
                                can_login =false;
                                SharedPreferences.Editor editor = sharedPreferences_canlogin.edit();
                                editor.putBoolean("can_login", false);
                                editor.commit();
                                Restart_the_Thread();
                                Constants.MQTTSTART = -1;
                                // MQTTHOLDID records the device that took over, and the broadcast
                                // carries the same id under the "DeviceID" extra.
                                Constants.MQTTHOLDID = client_ID;
                                can_login_time = DateUtil.getDateYear(StringUtil.getTimeNow());
                                Intent intent = new Intent("com.example.broadcastpractice.FORCE_OFFLINE");
                                Bundle bundle = new Bundle();
                                bundle.putString("DeviceID",client_ID);
                                intent.putExtras(bundle);
                                app.sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                /**
                 * 唯一性检测函数：
                 */
                private void Unique_Detection(String topicName, MqttMessage message) {
                    try {

                        String client_ID = message.toString();
                        // Payloads without the prefix are ignored; substring(6) leaves only the
                        // sender's id.
                        if (client_ID.startsWith(pixf_of_cmd)) {
                            client_ID = client_ID.substring(6, client_ID.length());
                            // The device's own periodic AOL has come back: the heartbeat is reset
                            // to 4 and MQTTSTART set to 0.
                            if(client_ID.equals(mDeviceID)) {
                                monitoring = 4;
                                Flag_IS_OCcupy_By_someone = false;
                                Constants.MQTTSTART = 0;
                                Log.e("ZTMQTT_Thread.java","468行调用到排他处理算法,现在的收到的id是"+client_ID+"与自身相同");
                            }else {
                                // Another device announced itself on this account. This device
                                // marks the account as held by that id, stops its three
                                // schedulers, unsubscribes all but AOL and LOGINOUT, and starts a
                                // new 6 s detection window. In detection it publishes no AOL, so
                                // it stays back while the other keeps publishing every 3 s.
                                // monitoring_timer is left running, so the counter keeps falling
                                // toward its restart at 0.
                                Constants.MQTTHOLD = 0;
                                Constants.MQTTHOLDID = client_ID;
                                Log.e("ZTMQTT_Thread.java",
                                        "480行调用到排他处理算法,现在的收到的id是"
                                                +client_ID+"与自身不同自身是"+mDeviceID);
                                Flag_IS_OCcupy_By_someone = true;
                                if (check_Anti_collision_scheduler != null) {
                                    check_Anti_collision_scheduler.shutdownNow();
                                    Log.e("ZTMQTT_Thread.java", "497行关闭冲撞冲撞检测定时器");
                                }
                                if (check_UserName_password_change_scheduler != null) {
                                    check_UserName_password_change_scheduler.shutdownNow();
                                    Log.e("ZTMQTT_Thread.java", "503行关闭用户名检测定时器");
                                }
                                if (Periodicity_Send_Account_Occupy_scheduler != null) {
                                    Periodicity_Send_Account_Occupy_scheduler.shutdownNow();
                                    Log.e("ZTMQTT_Thread.java", "503行关闭周期性发送占用消息定时器");
                                }
                                unSubscription_ALL();
                                FSM_ZTMQTT_Thread = FSM_ZTMQTT_Thread_Unique_Detection;
                                Timeout_of_check_Anti_collision();
                            }
                        }
                    }catch(Exception e){
                        Log.e("ZTMQTT_Thread.java","691行执行过程中碰到异常");
                        e.printStackTrace();
                    }
                }

                /*
                 * 手机客户端交互信息处理函数：
                 */
                private void Mobile_client_Interaction(String topicName,
                                                                       MqttMessage message) {
                    // Drops a fixed 18 characters. With an 11-character phone number, the prefix
                    // "/" + number + "/MC2S/" is exactly 1 + 11 + 6 = 18 long, and the rest is the
                    // client id.
                    String client_id=topicName.substring(18,topicName.length());
                    ZTMobile_client aClient=null;
                    Log.e("ZTMQTT_Thread.java",
                            "535行收到手机交互消息,map_of_client表中客户端id:"+client_id);
                    if(client_id!=null){
                        if(map_of_client.containsKey(client_id)==true){
                            aClient=map_of_client.get(client_id);
                        }
                    }
                    // Messages for ids without a registered client are logged and dropped.
                    if(aClient != null) {
                        // The payload goes into the "Message" key with what = MQTT_Msg and is
                        // posted to the client's input-thread handler. Processing happens on that
                        // handler's thread, not the MQTT callback thread.
                        Message msg = new Message();
                        msg.what = MQTT_Msg;
                        Bundle bundle=new Bundle();
                        bundle.putString("Message",message.toString());
                        msg.setData(bundle);
                        aClient.in.handler_MQTT_messageHandler.sendMessage(msg);
                    }else{
                        Log.e("ZTMQTT_Thread.java",
                                "544行收到异常的手机交互消息,map_of_client表中客户端id:"
                                                               +client_id+"没有手机对象");
                    }
                }



    /**
     * Synchronized, so concurrent callers share one instance. The fallback constructs from the
     * static mDeviceID and app, which hold values only after an earlier constructor call.
     */
    public synchronized static ZTMQTT_Thread getInstance() {
        if (instance == null) {
            instance = new ZTMQTT_Thread(mDeviceID,app);
        }
        return instance;
    }
                public  static void   Restart_the_Thread()
                 { Log.e("ZTMQTT_Thread.java 644行",
                 "Restart_the_Thread,整个线程重新MQTT连接系统构建");
                 // run() calls this just before its own wait(), so the 2 s delay lets it reach
                 // wait() first. notify only wakes a thread that is already waiting.
                 new Thread(new Runnable() {
                     @Override
                     public void run() {
                         try {
                             Thread.sleep(2000);
                             Log.e("ZTMQTT_Thread.java 644行", "释放线程全新运行");
                             Constants.MQTTSTART = -1;
                             synchronized (Object_Thread_lock){
                                 // The only wait() on this lock in this code is in run(), so
                                 // notify wakes that loop for its next pass.
                                 Object_Thread_lock.notify();
                             }
                         }catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                     }
                 }).start();
                 }

        /**
         * The no-argument Handler binds to the Looper of the thread that constructs this object,
         * so the constructor must run on a thread with a Looper, such as the main thread. Cases 2
         * and 4 do nothing.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: {
                        break;
                    }
                    case 3: { /* 断网状态,重启MQTT连接线程 */
                         Log.v("ZTMQTT_Thread.java 300行","收到断网消息");
                        // A restart is requested only once a session is established; during
                        // rebuilding the flag is true and the message is ignored.
                        if (flage_Jitter_of_connect == false) {
                            Restart_the_Thread();
                            Constants.MQTTSTART = -1;
                        }
                        else{
                            Log.v("ZTMQTT_Thread.java 313行","flage_Jitter_of_connect标志为真,正在重构线程过程中,不接收重连消息");
                        }
                        break;
                    }
                    case 4: {
                        break;
                    }
                }
            }
        };
                /**
             * 收到消息的回调函数：
             */
                ZTMQTT.OnMqtt_Message_Receive_Listener messageArrived
            = new ZTMQTT.OnMqtt_Message_Receive_Listener() {
        @Override
        public void OnMqtt_Message_Receive(String topicName, MqttMessage message) {
            Log.e("ZTMQTT_Thread.java",
                 "381行主题:"+topicName+"内容是:"+message.toString());

            // Order matters: the MC2S prefix is tested with startsWith first, and the remaining
            // topics by exact match. Join requests go to the executor because building a client
            // starts threads and publishes a reply. Personal-push messages are only logged, and
            // topics that match nothing are ignored.
            if (topicName.startsWith(Get_prefix_of_Mobile_client_MC2S())) {
                /** 收到手机客户端的交互消息 **/
                Mobile_client_Interaction(topicName,message);

            }
            else if (topicName.equals(Get_Mobile_client_Listening_topic())) {
                //收到手机接入
                executor.execute(new Mobile_client_join_Task(topicName,
                        message,app));
            }else if (topicName.equals(Get_Unique_Detection_topic())) {
                //收到唯一性
                Unique_Detection(topicName,message);
            } else if (topicName.equals(Get_Personal_push_topic())) {
                // Personal-push payloads are logged and not processed further.
                Log.e("ZTMQTT_Thread.java", "448行收到个人推送消息" + message.toString());
            } else if (topicName.equals(Get_Login_Out_topic())) {
                        Login_Out_message(topicName,message);
            }
        }
    };


/*****
     * 单独开设一个子线程去处理手机客户端的MQTT接入,为每个手机建立输入输出线程
    */

                private final class Mobile_client_join_Task implements Runnable {
                     /**
                      * The client's input and output threads, created in run() only for an id not
                      * yet in map_of_client.
                      */
                     private  InputThread in;
                     private  OutputThread out;
                     private Socket socket = null;
                private String topic_of_MC2SString="";
                    /************************************************************************
                     手机端发往服务端的交互主题
                     *************************************************************************/
                private String topic_of_MS2CString="";
                    /************************************************************************
                      服务端发往手机端的主题
                     *************************************************************************/
                private String topic_of_MCL_Reply="";
                    /************************************************************************
                        回复特定手机App的接入应答主题
                     *************************************************************************/


                private String client_id="";
                /**
                 * True only when the join payload carries the command prefix; otherwise run() does
                 * nothing.
                 */
                private boolean msg_is_right_format=false;
                /**
                 * Shared OutputThreadMap singleton handed to both threads of every client.
                 */
                private OutputThreadMap map;
                private App app;
                /**
                 * Runs on the MQTT callback thread inside messageArrived, so the reply is
                 * published before the task reaches the pool. For example, payload "ZT518@P1" with
                 * phone "123" gives "/123/MC2S/P1", "/123/MS2C/P1", "/123/MCL_Reply/P1" and reply
                 * "ZT518@P1".
                 */
                public Mobile_client_join_Task(String topicName, MqttMessage message, App app_canshu) {
                     Log.e("ZTMQTT_Thread.java 828行",
                             "Mobile_client_join_Task的构造函数被调用到"+client_id);
                     this.app = app_canshu;
                     client_id=message.toString();
                     if(client_id.startsWith(pixf_of_cmd)==false){
                         Log.e("ZTMQTT_Thread.java 835行", "错误的手机接入消息" + client_id);
                     }else {
                         msg_is_right_format = true;
                         client_id = client_id.substring(6, client_id.length());
                         topic_of_MC2SString = "/" + Phone_number + "/MC2S/" + client_id;
                         topic_of_MS2CString = "/" + Phone_number + "/MS2C/" + client_id;
                         topic_of_MCL_Reply = "/" + Phone_number + "/MCL_Reply/" + client_id;
                         map = OutputThreadMap.getInstance(); //单例模式下的
                         // The join reply goes out at QoS 2, even when the client id is already
                         // present in map_of_client.
                         aZtmqtt.publish(topic_of_MCL_Reply,
                                 pixf_of_cmd + client_id,
                                 MQTT_QUALITY_OF_only_once,
                                 false, app_canshu);
                          Log.e("ZTMQTT_Thread.java 检测到有手机接入", "线程id:"
                

                       +Thread.currentThread().getId() + "手机客户端id" + client_id);
                 }
             }

             @Override
             public void run() {
                 Log.e("ZTMQTT_Thread.java 599行",
                 "Mobile_client_join_Task的run方法被调用到"+client_id);
                 if(msg_is_right_format==true) {
                    Thread.currentThread().setName("Mobile_client_join_Task_手机id" + client_id);
                    try {
                        // Locking map_of_client makes the check and the insert one step, so two
                        // join messages for the same id cannot both create threads. A repeated
                        // join keeps the existing threads.
                        synchronized (map_of_client) {
                        if(map_of_client.containsKey(client_id) == true){
                            Log.v("ZTMQTT_Thread.java",
                                    "823行接入新手机客户端id,map表中有不需要新建线程处理,"
                                                             + client_id);
                        }else{
                            // The output thread is built first because the input thread takes it
                            // as an argument.
                            out = new OutputThread(topic_of_MS2CString,
                                    topic_of_MC2SString, map); //新建线程

                              out.setName("OutputThread_手机id" + client_id);
                              in = new InputThread(topic_of_MS2CString,
                                            topic_of_MC2SString, out, app, map);  //新建线程
                              in.setName("InputThread_手机id"  + client_id);
                              ZTMobile_client aZtMobile_client=new ZTMobile_client();
                              aZtMobile_client.client_id=client_id;
                              aZtMobile_client.in=in;
                              aZtMobile_client.out=out;
                              // The client is registered before its threads start, so
                              // Mobile_client_Interaction can route messages to it right away.
                              map_of_client.put(client_id,aZtMobile_client);
                              Log.v("ZTMQTT_Thread.java 检测到有手机接入",
                                            "开始新线程==>" + in.getId());
                              // counts is incremented under the Constants class lock; the log
                              // shows the value before the increment.
                              synchronized (Constants.class) {
                                  Log.v("ZTMQTT_Thread.java 检测到有手机接入",
                                        "现有线程数==>" + Constants.counts++);
                              }
                              // The start flags are set before start(), so each thread's loop sees
                              // true from its first check.
                              out.setStart(true);
                              in.setStart(true);
                              in.start();
                              out.start();
                          }
                        }
                      Log.v("ZTMQTT_Thread.java ", "830 手机接入线程,走完了 "
                                             + "当前map_of_client中个数是"+map_of_client.size());
                      } catch (Exception e1) {
                                 e1.printStackTrace();
                                 Log.e("ZTMQTT_Thread.java 833行", "执行异常" + e1
                                                  .toString());
                      }
                 }
             }
      }

          private void monitoring_timer_runner() {
                // Any earlier heartbeat timer is cancelled first, so only one counter decrement
                // runs.
                if(monitoring_timer != null) {monitoring_timer.cancel();monitoring_timer = null;monitoring_timertask = null;}
                if(monitoring_timertask != null){monitoring_timertask.cancel();monitoring_timertask = null;}
                monitoring_timer = new Timer("ZTMQTT_Thread线程监控定时");
                monitoring_timertask = new TimerTask() {
                @Override
                public void run() {
                   monitoring = monitoring - 1;
                    Log.e("ZTMQTT_Thread.java 1086行", "AOL监控,当前心跳值"+monitoring);
                    // A restart fires only when the counter hits exactly 0. Later ticks take it
                    // below 0 without restarting again, until the next pass of run() cancels this
                    // timer and resets the counter to 4.
                    if(monitoring == 0){
                        /**心跳值减到0说明连续几个周期没有收到自身发出的AOL消息,重启线程**/
                        Restart_the_Thread();
                    }
                }
            };
            // First tick after 1000 ms, then every 3500 ms. With no echo the counter reaches 3, 2,
            // 1, 0 at 1.0, 4.5, 8.0 and 11.5 s, so the restart comes at 11.5 s. The device's own
            // AOL, every 3 s plus under 0.5 s, keeps resetting it to 4.
            monitoring_timer.schedule(monitoring_timertask, 1000, 3500);

          }
}
