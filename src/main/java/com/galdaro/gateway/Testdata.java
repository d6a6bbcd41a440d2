/*
 * Feeds canned frames into the app's device message handler on a background thread for functional
 * testing. Both constructors store the App and the delay, fill get_datas and start a thread that
 * calls getString forever. Each pass wraps every sample string in JSON with Id -1, puts it on
 * app.getHandlerDev() and sleeps for the delay after each one. The address and command fields set
 * by the second constructor are read only by sendString, which that thread never calls.
 */
package com.galdaro.gateway;

import com.galdaro.smarthome.anypad.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Testdata {
    private App app;
    private String msg;
    private long time;
    private String adr;
    private String com;
    private String com2;
    private String data;
    private int thin_id;
    private List<String> get_datas = new ArrayList<String>();

    public Testdata(App app, long time) {
        this.app = app;
        this.time = time;
        // Must run before the thread starts, so the first pass already sees both samples.
        InputData();
        Thread thread = new Thread(new myThread());
        thread.start();
    }

    public Testdata(App app, long time, int thin_id, String adr, String com1, String com2, String data) {
        this.app = app;
        this.time = time;
        this.thin_id = thin_id;
        this.adr = adr;
        this.com = com1;
        this.com2 = com2;
        this.data = data;

        InputData();
        Thread thread = new Thread(new myThread());
        thread.start();
    }

    public void InputData() {
        get_datas.add("b050170f020000016c1400124b00033e96f600016c140200327923");
        get_datas.add("b0501610040117f80300124b00033e97cd0006f8030200846723");
    }

    class myThread implements Runnable {
        @Override
        public void run() {
            // An interrupt only prints a stack trace inside getString, so this loop never exits.
            while (true) {
                //功能测试
                getString();
            }
        }
    }


    public void getString() {
        for (int i = 0; i < get_datas.size(); i++) {
            msg = get_datas.get(i);
            app.getHandlerDev().putMsg(createJsonMsg(-1, msg));
            try {
                new Thread();
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendString() {
        app.getCtrlZigBee().sendOther(thin_id, adr, com, com2, data);
        try {
            new Thread();
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * On a JSONException the stack trace is printed and the partly built object is still returned.
     */
    public synchronized String createJsonMsg(int id, String data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("Id", id);
            jo.put("Data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
