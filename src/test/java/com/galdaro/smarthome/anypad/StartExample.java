/*
 * Runs the whole app under Robolectric for a set number of seconds and reports on it as it goes.
 * Each pass of the loop advances the main looper by the real time elapsed, then plays Android's
 * part. That part builds every activity and service the app asked to start and destroys the
 * screens that are finishing. Once all four of HoldService's listener sockets are bound, their
 * ports are printed. At the end the MQTT thread and the thin-gateway rows are reported, and the
 * screens and services are finished, with HoldService handled last.
 */
package com.galdaro.smarthome.anypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.galdaro.gateway.bean.ThinGatewayBean;
import com.galdaro.gateway.util.Constants;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (not part of the normal test run): the program started as its users start
 * it, with Robolectric as its Android host. Robolectric creates App, then WelcomeActivity; the main
 * looper and its clock go on in real time, and the screens and services the app starts are brought
 * up as Android would, so WelcomeActivity's timer hands over to MainActivity, which loads the
 * database and starts HoldService and its listeners. It stays up for -Dstart.seconds (default 60)
 * and prints the ports it listens on. Run from the project folder:
 *
 *   mvn -q test -Dtest=StartExample -Dstart.seconds=60 -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Every activity built so far, the first screen included; each pass checks them for finishing,
     * and the end finishes all of them.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * One controller per service class, kept in start order, so a repeated start reaches the
     * instance already running.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    @Test
    public void start() throws Exception {
        // Seconds to stay up, from -Dstart.seconds; a non-numeric value throws
        // NumberFormatException before anything starts.
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "60"));
        App app = (App) RuntimeEnvironment.getApplication();
        say("App created (" + app.getClass().getName() + "), staying up " + seconds + " s");
        StartSupport.localNetCheck();
        screens.add(Robolectric.buildActivity(WelcomeActivity.class).setup());
        say("WelcomeActivity shown");

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        boolean portsShown = false;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // the main looper's clock follows the real one; due messages run
            looper.idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            // Runs after the looper, so any starts that its messages requested are picked up in
            // the same pass.
            host(app);
            if (!portsShown) {
                // Retried on every pass until all the listeners are up, and not again after that.
                portsShown = showPorts();
            }
            Thread.sleep(20);
        }
        if (!portsShown) {
            say("HoldService's listeners did not come up");
        }
        // The field is looked up twice; null means HoldService never started or has not set that
        // thread.
        say("MQTT thread " + (thread("aZTMQTT_Thread") != null && thread("aZTMQTT_Thread").isAlive() ? "running" : "not running")
                + ", broker link " + (Constants.MQTTSTART == 0 ? "up" : "down (no cloud account signed in, or no broker)"));
        if (app.getDb() != null) {
            for (ThinGatewayBean gw : app.getDb().getListThinGateway(null, 0)) {
                say("thin gateway " + gw.getThin_name() + " mac " + gw.getMac_addr() + " ip " + gw.getIp_addr()
                        + " status " + gw.getStatus());
            }
        }
        say("stopping after " + seconds + " s");
        for (ActivityController<? extends Activity> c : screens) {
            StartSupport.finish(c);
        }
        // HoldService is taken out of the map so that the loop below destroys the other services
        // first and HoldService is ended on its own afterwards.
        @SuppressWarnings("unchecked")
        ServiceController<HoldService> hold = (ServiceController<HoldService>) services.remove(HoldService.class);
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        StartSupport.endHoldService(hold);
        AppTestSupport.reset();
    }

    /** What Android does with the screens and services the app starts and finishes. */
    private void host(App app) throws Exception {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Drains every activity start queued on the application; intents that map to no class of
        // the app are only logged.
        while ((intent = shadow.getNextStartedActivity()) != null) {
            Class<?> c = appClass(intent);
            if (c == null) {
                say("left to the system: " + intent);
                continue;
            }
            screens.add(Robolectric.buildActivity(c.asSubclass(Activity.class), intent).setup());
            say(c.getSimpleName() + " shown");
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<?> c = appClass(intent);
            if (c == null) {
                continue;
            }
            ServiceController<? extends Service> running = services.get(c);
            if (running == null) {
                // The first start creates the service; every start, first or later, then delivers
                // a start command with flags 0 and start id 1.
                running = Robolectric.buildService(c.asSubclass(Service.class), intent).create();
                services.put(c, running);
                say(c.getSimpleName() + " started");
            }
            running.startCommand(0, 1);
        }
        for (ActivityController<? extends Activity> c : screens) {
            // The isDestroyed check keeps a screen that has already been destroyed from being
            // destroyed again on later passes.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                say(c.get().getClass().getSimpleName() + " finished");
            }
        }
    }

    private Class<?> appClass(Intent intent) {
        // Only explicit intents for this package map to a class; implicit intents, other packages
        // and unknown class names give null.
        if (intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Prints the ports of HoldService's listeners once all are bound. */
    private boolean showPorts() throws Exception {
        // Returns false until HoldService exists; each socket is read by reflection from its
        // listener thread and is null until that thread has bound it, so the ports print only once
        // all four are ready.
        if (!services.containsKey(HoldService.class)) {
            return false;
        }
        ServerSocket phones = (ServerSocket) StartSupport.get(thread("thread"), "serverSocket");
        ServerSocket thin = (ServerSocket) StartSupport.get(thread("tcpThread"), "serverSocket");
        DatagramSocket discovery = (DatagramSocket) StartSupport.get(thread("udpThread"), "mSocket");
        DatagramSocket ipChange = (DatagramSocket) StartSupport.get(thread("udpServer_IP_Change"), "mSocket");
        if (phones == null || thin == null || discovery == null || ipChange == null) {
            return false;
        }
        say("listening: TCP " + phones.getLocalPort() + " (phones, tcp.AcceptThread)");
        say("listening: TCP " + thin.getLocalPort() + " (thin gateways, thinCommunication.TCPServer)");
        say("listening: UDP " + discovery.getLocalPort() + " (thin-gateway discovery, thinCommunication.UDPServer)");
        say("listening: UDP " + ipChange.getLocalPort() + " (IP change, thinCommunication.UDPServer_IP_Change)");
        Thread mqtt = thread("aZTMQTT_Thread");
        say("MQTT thread " + (mqtt != null && mqtt.isAlive() ? "running" : "not running"));
        return true;
    }

    private Thread thread(String field) throws Exception {
        ServiceController<? extends Service> hold = services.get(HoldService.class);
        // Reads a HoldService field by name, or returns null while the service has not started.
        return hold == null ? null : (Thread) StartSupport.get(hold.get(), field);
    }

    private static void say(String line) {
        System.out.println("START: " + line);
        System.out.flush();
    }
}
