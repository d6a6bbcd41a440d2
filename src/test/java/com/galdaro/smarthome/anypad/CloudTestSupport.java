package com.galdaro.smarthome.anypad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.gateway.sqlite.LocalDatabaseHold;
import com.galdaro.gateway.zigbee.service.impl.GatewayDbServiceImpl;
import com.galdaro.gateway.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shared by the cloud tests: starts the stand-in hosts (stubs/cloud_server.py, mosquitto,
 * pyftpdlib) on 127.0.0.1, points the app at them through its setting files, waits with a
 * deadline while running the main looper, and stops every process and app thread a test started.
 */
public final class CloudTestSupport {

    public static final String ACCOUNT = "13800000000";
    public static final String PASSWORD = "123456";

    private final List<Process> processes = new ArrayList<>();
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int cloudPort;

    /** Python with the Debian modules (pyftpdlib) when a pyenv shim hides them. */
    public static String python() {
        return new File("/usr/bin/python3").canExecute() ? "/usr/bin/python3" : "python3";
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts stubs/cloud_server.py with the test account; its data in dataDir. */
    public int startCloud(File dataDir, File versionFile) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(python(), "stubs/cloud_server.py", "--port", "0",
                "--account", ACCOUNT, "--password", PASSWORD, "--data", dataDir.getAbsolutePath()));
        if (versionFile != null) {
            cmd.add("--version-file");
            cmd.add(versionFile.getAbsolutePath());
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(new File(dataDir.getParentFile(), "cloud.log"));
        Process p = track(pb.start());
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        Matcher m = Pattern.compile("listening on 127\\.0\\.0\\.1:(\\d+)").matcher(String.valueOf(line));
        assertTrue("cloud_server: " + line, m.find());
        cloudPort = Integer.parseInt(m.group(1));
        return cloudPort;
    }

    /** Starts a program that serves a TCP port and waits until the port accepts. */
    public Process startServing(int port, String... cmd) throws Exception {
        Process p = track(new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        await(cmd[0] + " on " + port, () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return p;
    }

    private Process track(Process p) {
        processes.add(p);
        return p;
    }

    /** GET /records of the cloud stand-in. */
    public JSONObject records() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + cloudPort + "/records").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /** Writes a setting file into the app's config folder (Sdcardrw's folder). */
    public static void setting(Context context, String name, String value) throws IOException {
        new Sdcardrw().init(context);
        try (FileOutputStream out = new FileOutputStream(new File(Constants.PATH_NET_CONFIG_FILE, name))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Opens database ztwy for the app as MainActivity.loadData does (screens are opened from there). */
    public static void openDb(App app) {
        MainActivity.mdb = LocalDatabaseHold.getInstance(app);
        if (!MainActivity.mdb.isOpen()) {
            MainActivity.mdb.open();
        }
        app.setDb(new GatewayDbServiceImpl(MainActivity.mdb, app));
        app.setListDevs(app.getDb().getListDev(null, 0));
        app.setListRooms(app.getDb().getRms());
    }

    /** Points the cloud, SOAP, push and update addresses at the cloud stand-in. */
    public void pointAtCloud(Context context) throws IOException {
        for (String f : new String[] {"MyCloudIPfile", "MySoapIPfile", "MyPushIPfile", "MyUpdateIPfile"}) {
            setting(context, f, "127.0.0.1:" + cloudPort);
        }
    }

    /** Polls cond (running the main looper between polls) until it holds, at most 20 s. */
    public static void await(String what, Callable<Boolean> cond) throws Exception {
        await(what, 20000, cond);
    }

    public static void await(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (Boolean.TRUE.equals(cond.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Stops the processes, then the threads the app started during the test. Several app threads
     * (Thread_IP_Change, HandlerDev's reader, ZTMQTT_Thread) loop forever and swallow interrupts,
     * so what an interrupt does not end is stopped.
     */
    @SuppressWarnings("deprecation")
    public void stopAll() throws InterruptedException {
        for (Process p : processes) {
            p.destroy();
        }
        for (Process p : processes) {
            try {
                if (!p.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                    p.destroyForcibly().waitFor();
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }
        long end = System.currentTimeMillis() + 10000;
        List<Thread> left = appThreads();
        for (Thread t : left) {
            t.interrupt();
        }
        while (!left.isEmpty() && System.currentTimeMillis() < end) {
            for (Thread t : left) {
                t.join(20);
                if (t.isAlive()) {
                    t.stop();
                }
            }
            left = appThreads();
        }
    }

    /** Live threads started since this object was made that run app code, timers or MQTT. */
    private List<Thread> appThreads() {
        List<Thread> list = new ArrayList<>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (threadsBefore.contains(t) || !t.isAlive() || t == Thread.currentThread()) {
                continue;
            }
            boolean app = t.getClass().getName().startsWith("com.galdaro")
                    || t.getClass().getName().equals("java.util.TimerThread")
                    || t.getName().startsWith("pool-") || t.getName().startsWith("MQTT");
            for (StackTraceElement f : e.getValue()) {
                app |= f.getClassName().startsWith("com.galdaro") || f.getClassName().startsWith("org.eclipse.paho");
            }
            if (app) {
                list.add(t);
            }
        }
        return list;
    }
}
