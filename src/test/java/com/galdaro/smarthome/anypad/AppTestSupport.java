package com.galdaro.smarthome.anypad;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.galdaro.gateway.debugs.LogcatHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new App for every test, in one JVM; the app's singletons were written for
 * one App per process. After each test, stop the log dumper and forget every singleton, so the
 * next test's App starts as a fresh process would.
 */
public final class AppTestSupport {

    private static final String[] SINGLETONS = {
        "com.galdaro.gateway.debugs.LogcatHelper", "com.galdaro.gateway.debugs.SendErrorHelper",
        "com.galdaro.smarthome.anypad.ErrorException", "com.galdaro.gateway.sqlite.LocalDatabaseHold",
        "com.galdaro.gateway.sqlite.SharedPreferencesData",
        "com.galdaro.gateway.zigbee.dao.impl.GatewayDbDaoImpl",
        "com.galdaro.gateway.zigbee.dao.impl.CtrlZigbeeDaoImpl",
        "com.galdaro.gateway.tcp.SendMsgClient", "com.galdaro.gateway.tcp.NetUtil",
        "com.galdaro.gateway.tcp.OutputThreadMap", "com.galdaro.gateway.tcp.ZTMQTT_Thread",
        "com.galdaro.gateway.tcp.TimetaskRestartP2P",
        "com.galdaro.gateway.thinCommunication.OutputThreadMap",
        "com.galdaro.gateway.single_fire.bean.List_single_fire_monitor",
        "com.galdaro.gateway.util.UPdatahelper", "com.galdaro.gateway.util.Restartp2pServer",
        "com.galdaro.gateway.util.ScreenTimer", "com.galdaro.smarthome.anypad.DeviceGroup",
        "com.galdaro.smarthome.anypad.HoldService", "com.galdaro.smarthome.anypad.AutoBackup",
    };

    private AppTestSupport() {
    }

    public static void reset() {
        LogcatHelper.getInstance(RuntimeEnvironment.getApplication()).stop();
        MainActivity.mdb = null;
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(name, e);
            }
        }
    }
}
