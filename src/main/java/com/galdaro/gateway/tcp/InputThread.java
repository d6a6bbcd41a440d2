/*
 * Receives commands for one client connection, either from a TCP socket or from an MQTT topic, and
 * dispatches each JSON command to NetUtil, replying through the paired OutputThread. In socket
 * mode run() polls the stream, joins chunks until every JSON object is closed, and queues the
 * text. An inner msgQueueThread takes from the queue and parses it. In MQTT mode
 * handler_MQTT_messageHandler fills the same queue while run() just waits. Commands other than
 * type 111 are ignored until the client's key is registered. A heartbeat timer closes the
 * connection after about 13 s without a dequeued message, and closeSocket stops both threads,
 * unregisters the pair and cancels the timer.
 */
package com.galdaro.gateway.tcp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galdaro.gateway.bean.RegisterBean;
import com.galdaro.gateway.util.StringUtil;
import com.galdaro.smarthome.anypad.App;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InputThread extends Thread {
    /**
     * Values stored in InputThread_type to pick socket or MQTT behaviour.
     */
    private static int InputThread_type_socket = 0;
    private static int InputThread_type_MQTT = 1;
    private String key;
    private Socket socket = null;
    private OutputThread out;
    private NetUtil net;
    private InputStream is = null ;
    /**
     * Gates getDataType: until this is true, only type 111 commands are handled.
     */
    private boolean isRegister = false;// 是否注册
    /**
     * 消息队列线程是否运行
     */
    private boolean isMsgQueueStart = true;
    /**
     * Loop flag for run(). It is cleared by closeSocket and by OutputThreadMap.remove.
     */
    private boolean isStart = true;

    private msgQueueThread myrunnable = null;
    private Thread th = null;
    private App app;
    private final static int MQTT_Msg = 1;
    /**
     * Counts down once per timer tick and is reset to 5 by getDataType; reaching 0 closes the
     * connection.
     */
    private int Heartbeatnum = 5;// 心跳计数

    private Timer Heartbeattimer = null;
    private TimerTask Heartbeatimertask = null;

    /**
     * Holds complete JSON texts waiting for msgQueueThread. offer() drops a message when all 100
     * slots are full. The queue is set to null when the consumer thread ends, so producers check
     * for null.
     */
    private ArrayBlockingQueue<String> msg_array_block_queue;
    private String topicName_of_MS2C = "";
    private String topicName_of_MC2S = "";
    private int InputThread_type = InputThread_type_socket;// 1 为MQTT 0位socket
    private ZTMQTT_Thread aZTMQTT_Thread;
    /**
     * Partial socket text carried between readMessage calls until it forms complete objects.
     */
    private String msg;
    private OutputThreadMap map;

    /**
     * 暂用于手机客户端消息接收
     *
     * @param topicName_MS2C
     * @param topicName_MC2S
     * @param out
     * @param app
     * @param map
     */
    public InputThread(String topicName_MS2C, String topicName_MC2S, OutputThread out, App app, OutputThreadMap map) {
        this.topicName_of_MS2C = topicName_MS2C;
        this.topicName_of_MC2S = topicName_MC2S;
        this.out = out;
        this.map = map;
        this.net = NetUtil.getSingle(app);
        this.app = app;
        msg_array_block_queue = new ArrayBlockingQueue<String>(100);
        InputThread_type = InputThread_type_MQTT;
        aZTMQTT_Thread = ZTMQTT_Thread.getInstance();
        // Listens on the client-to-server topic; incoming messages reach this thread through
        // handler_MQTT_messageHandler.
        aZTMQTT_Thread.aZtmqtt.subscription(topicName_of_MC2S, ZTMQTT_Thread.MQTT_QUALITY_OF_only_once, true, ZTMQTT_Thread.context);
        // The timestamp stored here is what OutputThread.setMessage compares against its
        // one-minute limit.
        map.add(StringUtil.getTimeNow(), out, this);
        // The heartbeat starts at construction, so the countdown runs even before run() is
        // started.
        HeartbeatTimerunner();
    }

    /**
     * 用于网关客户端消息接收
     *
     * @param socket
     * @param out
     * @param app
     * @param map
     */
    public InputThread(Socket socket, OutputThread out, App app, OutputThreadMap map) {
        this.socket = socket;
        this.out = out;
        this.map = map;
        this.net = NetUtil.getSingle(app);
        this.app = app;
        msg_array_block_queue = new ArrayBlockingQueue<String>(100);
        InputThread_type = InputThread_type_socket;
        map.add(StringUtil.getTimeNow(), out, this);
        try {
            is = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        HeartbeatTimerunner();
    }

    public void setStart(boolean isStart) {
        this.isStart = isStart;
    }

    //接收线程
    @Override
    public void run() {
        // 开启数据队列消息线程
        try {
            // The consumer thread must run before anything is queued, since readMessage only
            // offers and never parses.
            myrunnable = new msgQueueThread();
            myrunnable.setName("myrunnable_线程" + topicName_of_MS2C);
            isMsgQueueStart = true;
            myrunnable.start();
            while (isStart) {
                if (InputThread_type == InputThread_type_socket) {
                    // A null stream ends the thread, closing the socket first if it is still open.
                    if (is == null) {
                        //如果为MQTT连接模式进行关闭清空资源
                        if (InputThread_type == InputThread_type_MQTT) {
                            closeSocket();
                            return;
                        }
                        //如果为Socket连接模式并且没有关闭进行关闭清空资源
                        if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                            closeSocket();
                            return;
                        }
                        return;
                    }

                    try {
                        // An IOException from the stream is not caught here; it leaves the loop
                        // through the outer catch, which closes the socket.
                        readMessage();
                    } catch (ClassNotFoundException e) {
                        if (InputThread_type == InputThread_type_MQTT) {
                            closeSocket();
                        }
                        if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                            closeSocket();
                        }
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        if (InputThread_type == InputThread_type_MQTT) {
                            closeSocket();
                        }
                        if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                            closeSocket();
                        }
                        e.printStackTrace();
                    }
                } else {
                    //调用该方法的线程就会释放该对象的锁，该线程就会进入冻结状态。
                    //直到其他线程持有该对象的锁并调用对象的notify()方法
                    synchronized (this) {
                        // The MQTT mode has nothing to poll, so run() blocks until closeSocket
                        // calls notify(). isStart is false by then, so the loop ends.
                        wait();
                    }
                }
            }
            // The loop has ended because isStart was cleared. If the socket is still open, it is
            // closed here.
            if (InputThread_type == InputThread_type_socket) {
                if (InputThread_type == InputThread_type_MQTT) {
                    closeSocket();
                    return;
                }
                if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                    closeSocket();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 关闭流，Socket
            if (InputThread_type == InputThread_type_socket) {
                if (InputThread_type == InputThread_type_MQTT) {
                    closeSocket();
                }
                if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                    closeSocket();
                }
            }
        }
    }

    private void closeSocket() {
        try {
            Log.v("chen", "销毁socket");
            //从映射表中删去关闭的线程
            map.remove(out);
            //停止发送线程
            out.setStart(false);
            //清空发送消息
            out.setMessage(null);
            //停止消息队列线程
            isMsgQueueStart = false;
            //停止接收线程消息的接收
            isStart = false;
            // Wakes msgQueueThread if it is blocked in take() so it can see isMsgQueueStart is
            // false. getDataType finds no object in the empty string.
            msg_array_block_queue.offer("");
            //处理不同类型的关闭需求
            if (InputThread_type == InputThread_type_socket) {
                if (is != null) {
                    try {
                        is.close();
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (aZTMQTT_Thread != null) {
                    ZTMQTT aZtmqtt = aZTMQTT_Thread.aZtmqtt;
                }
                //删除手机端相关映射信息
                String client_id = topicName_of_MS2C.substring(18, topicName_of_MS2C.length());
                if (ZTMQTT_Thread.map_of_client.containsKey(client_id)) {
                    ZTMQTT_Thread.map_of_client.remove(client_id);
                    Log.v("InputThread.java ", "232,退订主题,删除手机端相关映射信息,当前map_of_client中个数是" + ZTMQTT_Thread.map_of_client.size());
                }
                synchronized (this) {
                    // Releases run() from its wait() in MQTT mode.
                    notify();
                }
            }
            // Cancelling the timer stops later ticks from calling closeSocket again.
            if (Heartbeatimertask != null) {
                Heartbeatimertask.cancel();
                Heartbeatimertask = null;
            }
            if (Heartbeattimer != null) {
                Heartbeattimer.cancel();
                Heartbeattimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("InputThread.java", "254行关闭 错误");
        }
    }

    /**
     * 接收消息
     *
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws InterruptedException
     */
    public void readMessage() throws IOException, ClassNotFoundException, InterruptedException {
        // The 10 ms pause keeps this non-blocking poll loop from spinning the CPU when no data has
        // arrived.
        Thread.sleep(10);
        int count = 0;
        count = is.available();
        if (count == 0) {
            return;
        } else {
            // available() only reports bytes readable without blocking, so a message may arrive
            // over several calls.
            byte[] buff = new byte[count];
            is.read(buff);
            String part = new String(buff, "UTF-8");
            // A chunk is appended only to a buffer that began with '{'; otherwise it replaces the
            // buffer. For example, "{\"type\":1" followed by ",\"id\":2}" is joined into one
            // object and then queued.
            msg = msg != null && msg.startsWith("{") ? msg + part : part;
            // Text is queued only when every top-level object in it is closed. An unfinished
            // object stays in msg for the next read.
            if (msg.startsWith("{") && msg_array_block_queue != null && isComplete(msg)) {
                msg_array_block_queue.offer(msg);
                msg = null;
            }
        }
    }

    /**
     * Checks each top-level object in turn, starting from the next '{' after the previous object's
     * end. For "{\"a\":1}{\"b\"", the first object ends at 7, the second has no end, so the result
     * is false. Text with no '{' counts as complete.
     */
    private static boolean isComplete(String s) {
        int i = s.indexOf('{');
        while (i >= 0) {
            int end = objectEnd(s, i);
            if (end < 0) {
                return false;
            }
            i = s.indexOf('{', end);
        }
        return true;
    }

    /**
     * Returns the index just past the '}' that closes the object opened at start, or -1 if it
     * never closes. Braces inside quoted strings are ignored, and a backslash skips the next
     * character. For "{\"a\":{}}" depth goes 1, 2, 1, 0, and the result is 8.
     */
    private static int objectEnd(String s, int start) {
        int depth = 0;
        boolean inStr = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inStr = false;
                }
            } else if (c == '"') {
                inStr = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    public String getKey() {
        return key;
    }

    public void regiest() {
        // A type 111 reply with value "0" marks the key as accepted; the key is stored with the
        // current time.
        out.setMessage(net.createJsonObject(0, 111, "0"));
        app.getDb().register(key, StringUtil.getTimeNow());
        isRegister = true;
    }

    public void jujue() {
        // Sends "1" and then closes this connection. OutputThreadMap.removeByKey uses this to drop
        // a second connection that has the same key.
        out.setMessage(net.createJsonObject(0, 111, "1"));
        if (InputThread_type == InputThread_type_MQTT) {
            closeSocket();
        }
        if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
            closeSocket();
        }
    }

    public void donothing() {
        out.setMessage(net.createJsonObject(0, 111, "2"));
    }


    public void donothing3() {
        out.setMessage(net.createJsonObject(0, 111, "3"));

    }


    /**
     * A known key refreshes its stored time, marks the client registered and replies "0". An
     * unknown key posts a RegisterBean with the client address and this thread to the app handler,
     * and isRegister stays false until regiest() runs.
     */
    private void isRegister() {
        if (app.getDb().isRegister(key)) {// 已注册
            Log.i("InputThread.java", "546行注册函数isRegister" + key + "已经注册");
            app.getDb().updateRegister(key, (int) StringUtil.getTimeNow());
            isRegister = true;
            out.setMessage(net.createJsonObject(0, 111, "0"));
        } else {// 未注册
            Log.i("InputThread.java", "546行注册函数isRegister" + key + "没有注册注册");
            RegisterBean rb = null;
            if (InputThread_type == InputThread_type_socket) {
                rb = new RegisterBean(socket.getInetAddress().toString(), key,
                        this);
            } else {
                rb = new RegisterBean("127.0.0.255".toString(), key, this);
            }
            Message msg = app.getHandler().obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putSerializable("key", rb);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    //心跳检测：每3秒计数减一，减到0时关闭连接
    private void HeartbeatTimerunner() {
        if (Heartbeattimer != null) {
            Heartbeattimer = null;
            Heartbeatimertask = null;
        }
        // The timer is named by topic, which is empty for socket connections.
        Heartbeattimer = new Timer("InputThread_Heartbeatimertask" + topicName_of_MS2C);
        Heartbeatimertask = new TimerTask() {
            @Override
            public void run() {
                if (Heartbeatnum > 0) {
                    Log.i("socket", "Heartbeatnum的值" + Heartbeatnum);
                    Heartbeatnum = Heartbeatnum - 1;
                }
                // The check is outside the decrement branch, so once the count reaches 0, each
                // later tick tries to close again until the timer is cancelled.
                if (Heartbeatnum == 0) {
                    if (InputThread_type == InputThread_type_MQTT
                            || InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                        closeSocket();
                    }
                }
            }
        };
        // The first tick comes at 1 s, then one every 3 s. Starting from 5, the count reaches 0 on
        // the fifth tick, at 13 s, unless getDataType resets it.
        Heartbeattimer.schedule(Heartbeatimertask, 1000L, 3000L);
    }

    //消息队列处理线程
    private class msgQueueThread extends Thread {

        @Override
        public void run() {
            String msg;
            while (isMsgQueueStart) {
                try {
                    // take() blocks until a message or closeSocket's empty string arrives.
                    msg = msg_array_block_queue.take();
                    Log.e("queue", Thread.currentThread().getId() + "--------"+"接收手机消息队列的长度--->" + msg_array_block_queue.size());
                    if (msg != null) {
                        Log.e("queue", Thread.currentThread().getId() + "--------"+"队列取得消息---->" + msg);
                        getDataType(msg);
                    }

                } catch (InterruptedException e) {
                    // On interrupt the queue is discarded and the loop ends.
                    msg_array_block_queue.clear();
                    msg_array_block_queue = null;
                    e.printStackTrace();
                    Log.v("chen", "1销毁" + Thread.currentThread().getId());
                    break;
                }
            }
            // Nulling the queue makes readMessage and the MQTT handler stop offering to it.
            if (msg_array_block_queue != null) {
                msg_array_block_queue.clear();
                msg_array_block_queue = null;
            }
            Log.v("chen", "线程" + Thread.currentThread().getId() + "--------2销毁");
        }

    }

    /*处理接收消息函数*/
    private void getDataType(String inString) {
        String data = "";
        try {
            Log.e("queue", Thread.currentThread().getId() + "--------"+"处理数据--->" + data);
            // Any dequeued string, even one with no valid command, counts as a heartbeat.
            Heartbeatnum = 5;
            // The pattern is greedy, so one match can span several objects. objectEnd trims the
            // match to the first object, and region() restarts the search right after it. For
            // "{...}{...}" each object is then parsed separately. If objectEnd fails, the whole
            // greedy match is parsed.
            Pattern p = Pattern.compile("\\{[\\w\\S\\s\\:\\\"\\,]+\\}");
            Matcher m = p.matcher(inString);
            while (m.find()) {
                int start = m.start();
                int end = objectEnd(inString, start);
                data = end > 0 ? inString.substring(start, end) : m.group(0);
                if (end > 0) {
                    m.region(end, inString.length());
                }
                System.err.println(data);
                JSONObject jo = new JSONObject(data);
                // A missing value gives "", and a missing type or id gives 0.
                String value = jo.optString("value");
                int type = jo.optInt("type");
                int id = jo.optInt("id");
                // Type 111 carries the client's key. The client gets "3" first, then isRegister
                // decides whether a "0" follows.
                if (type == 111) {// 注册key;
                    key = value;
                    donothing3();
                    isRegister();
                    continue;
                }
                if (!isRegister) {// 未注册
                    continue;
                }

                // A non-numeric value throws here. The catch below then drops this object and
                // every object after it in the same string.
                int state = Integer.parseInt(value);
                switch (type) {
                    case 1:
                    case 2:
                    case 7:
                        net.ctrlDev(id, state);
                        break;
                    case 11:
                        net.valueDev(id, state);
                        break;
                    case 30:
                        net.ctrlScene(id, state, out);
                        break;
                    case 31:
                        net.ctrlJd(state, id);
                        break;
                    case 64:
                        net.single_fire_valueDev(id, state);
                        break;
                    case 65:
                    case 66:
                        net.single_fire_ctrlDev(id, state);
                        break;
                    case 101:
                        net.queryState(id, state, out);
                        break;
                    case 102:
                    case 103:
                    case 104:
                        Log.d("InputThread", " state:" + state + " type:" + type + " id:" + id);
                        net.ctrlIR(state, type, id, jo);
                        break;
                    case 105:
                    {
                        SendMsgClient.getInstance().createJsonObject(0, 105, "1");
                        net.safe();
                    }
                    break;
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                        net.ctrlJd(state, id);
                        break;
                    case 107:
                        net.version(type, out);
                        // Re-adding the pair refreshes the timestamp that OutputThread.setMessage
                        // checks, keeping the sender alive for another minute.
                        map.add(StringUtil.getTimeNow(), out, this);
                        break;
                    case 108:
                        net.version(type, out);
                        break;
                    case 109:
                        if (out != null) {
                            net.downLoad(out);
                        }
                        break;
                    case 110:
                        // Type 110 asks the gateway to close this connection.
                        if (InputThread_type == InputThread_type_MQTT) {
                            closeSocket();
                        }
                        if (InputThread_type == InputThread_type_socket && !socket.isClosed()) {
                            closeSocket();
                        }
                        break;
                    case 100://空调控制
                        net.ctrlKt(state, id);
                        break;
                    case 113:
                        net.querydevs(id);
                        break;
                    case 114://空调控制
                        net.ctrlZYKt(state, id);
                        break;
                    //电供暖
                    case 116:
                        net.ctrlElectricHeat(state, id);
                        break;
                    //热水器
                    case 118:
                        net.ctrlWaterHeat(state, id);
                        break;
                    case 117:
                        net.ctrlVentilation(state, id);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            System.out.println(e.getMessage() + "--" + data);
        }
    }

    /**
     * MQTT时，创建一个新的handler，用于监听MQTT发送过来的消息
     */
    public Handler handler_MQTT_messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String MQTT_msg = msg.getData().getString("Message");
            switch (msg.what) {
                case MQTT_Msg:
                    if (MQTT_msg != null && MQTT_msg.startsWith("{")) {
                        if (msg_array_block_queue != null) {
                            msg_array_block_queue.offer(MQTT_msg);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
