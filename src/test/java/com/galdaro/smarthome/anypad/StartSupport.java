/*
 * Test helpers that start the app the way it starts on a device and then shut it down again under
 * Robolectric. startMain writes the internet-check URL, builds MainActivity and drains the main
 * looper. startHoldService then builds the HoldService that MainActivity asked for. For teardown,
 * finish cancels an activity's Timer fields and destroys it, and endHoldService uses reflection to
 * close the sockets of the service's worker threads. waitPortsFree then blocks until the four
 * ports in TCP_PORTS and UDP_PORTS can be bound again.
 */
package com.galdaro.smarthome.anypad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.util.MyASyncTask;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared steps of the start: MainActivity as WelcomeActivity starts it, HoldService as MainActivity
 * asks for it, and the teardown the app itself never needs (it ends with System.exit): timers
 * cancelled, listeners closed, so the next test finds the fixed ports free.
 */
final class StartSupport {

    /**
     * waitPortsFree binds each of these ports, and StartTest connects to or binds each of them
     * after the service starts.
     */
    static final int[] TCP_PORTS = { 13106, 13109 };
    static final int[] UDP_PORTS = { 25620, 14392 };
    static final String NET_CHECK_URL = "http://127.0.0.1:8081/records";

    private StartSupport() {
    }

    static void idle() {
        // Runs the tasks that are already due on the paused main looper; work posted with a later
        // delay stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * MainActivity's internet check (6 s after its start) asks the setting MyNetCheckURLfile
     * first: point it at the cloud stand-in's address on this machine.
     */
    static void localNetCheck() {
        Sdcardrw config = new Sdcardrw();
        // Sdcardrw needs init with the application before storeInFile, and the value has to be
        // stored before MainActivity is built, which is why startMain calls this first.
        config.init(RuntimeEnvironment.getApplication());
        config.storeInFile(NET_CHECK_URL, MyASyncTask.CHECK_URL_FILE);
    }

    static ActivityController<MainActivity> startMain(Intent intent) {
        localNetCheck();
        // setup() drives create, start, resume and visible in order, and the idle afterwards runs
        // what those callbacks posted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main;
    }

    /** Creates the service MainActivity asked for (HoldService.beginServer -> startService). */
    static ServiceController<HoldService> startHoldService() {
        Intent asked = null;
        Intent next;
        // Drains the whole started-service queue, so the last HoldService intent wins, other
        // started services are dropped, and the queue is empty afterwards.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (HoldService.class.getName().equals(next.getComponent().getClassName())) {
                asked = next;
            }
        }
        if (asked == null) {
            throw new AssertionError("MainActivity did not start HoldService");
        }
        return Robolectric.buildService(HoldService.class, asked).create().startCommand(0, 1);
    }

    /** Stops an activity of the app and every java.util.Timer it holds. */
    static void finish(ActivityController<? extends Activity> controller) {
        if (controller == null) {
            return;
        }
        // Timers are cancelled before any lifecycle callback runs, so no TimerTask fires into a
        // destroyed activity; a controller already destroyed is not driven down a second time.
        cancelTimers(controller.get());
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    static void cancelTimers(Object owner) {
        // Walks from the runtime class up to but not including Object, so inherited Timer fields
        // are cancelled too; static Timer fields belong to the class rather than to this owner and
        // are skipped.
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Timer.class.isAssignableFrom(f.getType()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    Timer t = (Timer) get(owner, f.getName(), c);
                    if (t != null) {
                        t.cancel();
                    }
                }
            }
        }
    }

    /** HoldService.endServer, then its listeners closed and their threads told to stop. */
    static void endHoldService(ServiceController<HoldService> controller) throws Exception {
        if (controller == null) {
            return;
        }
        HoldService service = controller.get();
        // The thread fields are read after destroy, so they must still be set on the service
        // object at that point.
        HoldService.endServer();
        controller.destroy();
        Thread accept = (Thread) get(service, "thread");
        Thread thinTcp = (Thread) get(service, "tcpThread");
        Thread udp = (Thread) get(service, "udpThread");
        Thread udpIp = (Thread) get(service, "udpServer_IP_Change");
        Thread mqtt = (Thread) get(service, "aZTMQTT_Thread");
        // Closing a listening socket makes a blocked accept or receive throw, which lets its loop
        // end; interrupt alone does not unblock java.net socket I/O.
        close(get(accept, "serverSocket"));
        ((ExecutorService) get(accept, "executor")).shutdownNow();
        close(get(thinTcp, "serverSocket"));
        Timer discovery = (Timer) get(udp, "discoveryTimer");
        if (discovery != null) {
            discovery.cancel();
        }
        close(get(udp, "mSocket"));
        close(get(udpIp, "mSocket"));
        mqtt.getClass().getMethod("setStart", boolean.class).invoke(mqtt, false);
        for (Thread t : new Thread[] { accept, thinTcp, udp, udpIp, mqtt }) {
            t.interrupt();
        }
        // Returns only when all four ports bind, so the next test's listeners do not fail with a
        // bind error.
        waitPortsFree();
    }

    /** Polls until the fixed ports can be bound again (up to 10 s). */
    static void waitPortsFree() throws Exception {
        // Each pass tries both TCP ports and then both UDP ports. The first IOException abandons
        // the pass, sleeps 50 ms and starts over. Once 10 s have passed, the last exception
        // becomes the cause of an AssertionError.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                for (int port : TCP_PORTS) {
                    ServerSocket s = new ServerSocket();
                    // SO_REUSEADDR lets the bind succeed while old connections sit in TIME_WAIT,
                    // so only a live listener makes the port count as taken.
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress("0.0.0.0", port));
                    s.close();
                }
                for (int port : UDP_PORTS) {
                    new DatagramSocket(port).close();
                }
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("ports still taken", e);
                }
                Thread.sleep(50);
            }
        }
    }

    private static void close(Object socket) throws Exception {
        if (socket instanceof Closeable) {
            ((Closeable) socket).close();
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // The private overload reports a miss or an access failure as IllegalStateException, which
        // here means trying the superclass; NoSuchFieldException comes only after every class has
        // failed.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return get(owner, name, c);
            } catch (IllegalStateException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object owner, String name, Class<?> c) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Unlike get, this looks only in the owner's exact class, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
