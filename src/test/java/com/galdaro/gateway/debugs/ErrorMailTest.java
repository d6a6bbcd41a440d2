/*
 * Crashes a thread so that the handler ErrorException installs writes a log under
 * "Errormsg4smarthome" in the files directory. It first runs SendErroremailThread against a port
 * with no server, where the log must remain. It then starts SmtpSink, writes its address into
 * "MySMTPIPfile" and starts SendErrorHelper. Finally it polls until the sink holds one mail and
 * the log file is gone. tearDown closes the sink and restores the default uncaught-exception
 * handler.
 */
package com.galdaro.gateway.debugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdaro.gateway.sdcardWR.Sdcardrw;
import com.galdaro.smarthome.anypad.AppTestSupport;
import com.galdaro.smarthome.anypad.ErrorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A crash leaves a log file (ErrorException), SendErrorHelper mails it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMailTest {

    /**
     * The test replaces the process-wide handler, so the original is kept to restore in tearDown.
     */
    private Thread.UncaughtExceptionHandler before;
    private SmtpSink sink;

    @Before
    public void setUp() {
        before = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() throws IOException {
        if (sink != null) {
            sink.server.close();
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        AppTestSupport.reset();
    }

    @Test
    public void aCrashLogIsMailedToTheSmtpServerOfTheSettingAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // App.onCreate's own check for logs to mail runs on its own thread; let it end first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The name prefix also matches SendErrorHelper's nested and anonymous thread classes.
            if (t.getClass().getName().startsWith(SendErrorHelper.class.getName())) {
                t.join(10000);
            }
        }
        // the handler App installed, chained to nothing left over from earlier test classes
        Thread.setDefaultUncaughtExceptionHandler(null);
        ErrorException.getInstance().init(app);
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom-4711");
            }
        });
        crashing.start();
        // The uncaught handler runs on the crashing thread before it ends, so once join returns
        // the log is written.
        crashing.join();

        String dir = new File(app.getFilesDir(), "Errormsg4smarthome").getPath();
        List<String> logs = LogcatHelper.GetLogFileName(dir);
        // Exactly one log is expected. The list is printed if the count differs.
        assertEquals(logs.toString(), 1, logs.size());
        File log = new File(dir, logs.get(0));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("boom-4711"));

        // no SMTP server at the setting: nothing is deleted
        Sdcardrw config = new Sdcardrw();
        config.init(app);
        // The port is bound and then closed, giving a port where nothing listens, so the
        // connection is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        config.storeInFile("127.0.0.1:" + gone.getLocalPort(), "MySMTPIPfile");
        gone.close();
        // run is called directly, so it finishes on the test thread before the check below.
        new SendErroremailThread("sid", "uid", "1.0", dir).run();
        assertTrue(log.exists());

        sink = new SmtpSink();
        config.storeInFile("127.0.0.1:" + sink.server.getLocalPort(), "MySMTPIPfile");
        SendErrorHelper.getInstance(app).start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s until the mail has arrived and the file is deleted.
        while ((log.exists() || sink.mails.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, sink.mails.size());
        String mail = sink.mails.get(0);
        // The mail must carry both the log file name and the crash message.
        assertTrue(mail, mail.contains(log.getName()) && mail.contains("boom-4711"));
        assertTrue(!log.exists());
    }

    /** A minimal SMTP server on loopback that keeps every mail it is given. */
    private static final class SmtpSink extends Thread {
        final ServerSocket server;
        /**
         * Written on the sink thread and read on the test thread, hence the synchronized list.
         */
        final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

        SmtpSink() throws IOException {
            // Port 0 picks a free port. The test reads it back through getLocalPort.
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // A daemon thread does not keep the test JVM alive if the server is never closed.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Closing the server in tearDown makes accept throw. The catch ignores that, and the
            // loop ends because isClosed is then true.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    talk(s);
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void talk(Socket s) throws IOException {
            // ISO-8859-1 maps each byte to one character, so any mail bytes are read without
            // decoding errors.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            reply(out, "220 localhost sink");
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
                    reply(out, "250 localhost");
                } else if (cmd.startsWith("DATA")) {
                    reply(out, "354 end with .");
                    StringBuilder mail = new StringBuilder();
                    // Collects lines until a line holding only ".", which SMTP uses to end the
                    // data.
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        mail.append(line).append('\n');
                    }
                    mails.add(mail.toString());
                    reply(out, "250 queued");
                } else if (cmd.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    // Every other command, including MAIL FROM and RCPT TO, gets "250 OK".
                    reply(out, "250 OK");
                }
            }
        }

        private static void reply(OutputStream out, String line) throws IOException {
            // SMTP replies end with CRLF.
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
