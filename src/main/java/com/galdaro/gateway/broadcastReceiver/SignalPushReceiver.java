/*
 * Passes the com.galdaro.SIGNAL.MessagePush.action broadcast to one SIMessagePushEvent listener.
 * register stores the listener and registers this receiver at priority 100, onReceive passes on
 * the signalmessage extra, and unRegister detaches the receiver.
 */
package com.galdaro.gateway.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galdaro.gateway.util.ShowMsg;

public class SignalPushReceiver extends BroadcastReceiver {

    private SIMessagePushEvent mEvent;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("signalmessage");
        if (mEvent != null) {
            ShowMsg.LOGMSG("signal_message1", "---" + mEvent);
            // Unlike the plain message receiver, this one drops a missing signalmessage extra
            // instead of sending an empty string.
            if (message != null) {
                mEvent.onMessagePush(message);
            }
        }
    }

    /**
     * 注册消息推送广播
     *
     * @param context
     * @param event
     */
    public void register(Context context, SIMessagePushEvent event) {
        mEvent = event;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galdaro.SIGNAL.MessagePush.action");
        filter.setPriority(100);
        context.registerReceiver(this, filter);
    }

    /**
     * 注销消息推送广播
     */
    public void unRegister(Context context) {
        try {
            // A failure to unregister, for example when the receiver was never registered, is
            // printed and otherwise ignored.
            context.unregisterReceiver(this);
        } catch (Exception e) {
            System.out.println(e.getMessage() + "");
        }
    }

    public interface SIMessagePushEvent {
        public void onMessagePush(String message);

    }
}
