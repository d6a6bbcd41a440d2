package com.galdaro.smarthome.anypad;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;

import com.galdaro.gateway.debugs.LogcatHelper;
import com.galdaro.gateway.util.Constants;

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
        App app = (App) RuntimeEnvironment.getApplication();
        // timers of this test's HandlerDev and MainActivity would go on taking alarms and frames
        // from the shared static queues in later tests
        cancelTimers(app.getHandlerDev());
        cancelTimers(app.getMain());
        LogcatHelper.getInstance(app).stop();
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
        restoreConstants();
        // the app's own worker threads (HandlerDev's frame reader among them) end on an interrupt;
        // left running, they would take the next test's frames from the shared queues
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getClass().getName().startsWith("com.galdaro")) {
                t.interrupt();
            }
        }
    }

    private static void cancelTimers(Object owner) {
        for (Class<?> c = owner == null ? null : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == java.util.Timer.class && !Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        java.util.Timer timer = (java.util.Timer) f.get(owner);
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // a field of the framework's that this test cannot reach holds no app timer
                    }
                }
            }
        }
    }

    /** Constants holds the app's shared settings and flags: give them back their first values. */
    private static void restoreConstants() {
        String file = Constants.class.getName().replace('.', '/') + ".class";
        String url = Constants.class.getClassLoader().getResource(file).toString();
        try (URLClassLoader fresh = new URLClassLoader(
                new URL[] {new URL(url.substring(0, url.length() - file.length()))}, null)) {
            Class<?> first = fresh.loadClass(Constants.class.getName());
            for (Field f : first.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    Constants.class.getDeclaredField(f.getName()).set(null, f.get(null));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
