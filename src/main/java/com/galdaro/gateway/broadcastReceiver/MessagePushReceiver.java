/*
 * Passes the com.galdaro.ComMessagePush.action broadcast to a single listener. register stores the
 * listener and registers this receiver at priority 100, onReceive hands the message extra to it,
 * and unRegister detaches the receiver. register has to be called first, because broadcasts that
 * arrive without a listener are dropped.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdaro.gateway.util.ShowMsg;

public class MessagePushReceiver extends BroadcastReceiver {

    private IMessagePushEvent mEvent;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (mEvent != null) {
            ShowMsg.LOGMSG("message1", "---" + mEvent);
            // A missing message extra is delivered as an empty string, so the listener never
            // receives null.
            if (message == null) {
                message = "";
            }
            mEvent.onMessagePush(message);
        }
    }

    /**
     * 注册消息推送广播
     *
     * @param context
     * @param event
     */
    public void register(Context context, IMessagePushEvent event) {
        mEvent = event;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galdaro.ComMessagePush.action");
        filter.setPriority(100);
        context.registerReceiver(this, filter);
    }

    /**
     * 注销消息推送广播
     */
    public void unRegister(Context context) {
        // Unregistering a receiver that was never registered throws; the exception is printed and
        // ignored.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            System.out.println(e.getMessage() + "");
        }
    }

    public void showUpData() {

    }

    public interface IMessagePushEvent {
        public void onMessagePush(String message);

    }
}
