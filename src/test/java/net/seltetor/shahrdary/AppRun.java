package net.seltetor.shahrdary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import reportserver.ReportServer;

/** Runs the app under Robolectric against the stand-in report server: what the start and the tests share. */
public class AppRun {

    public static ReportServer server;

    /** Starts the stand-in server on a free port of 127.0.0.1 and points the app's server setting at it. */
    public static ReportServer startServer() throws IOException {
        if (server == null) {
            server = new ReportServer(0);
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        System.setProperty("shahrdary.server", "http://127.0.0.1:" + server.getListeningPort() + "/");
        return server;
    }

    /** The app's internet check resolves www.yahoo.com: the hosts file that the JVM reads makes it answer. */
    public static void online(boolean on) throws IOException {
        String hosts = (on ? "127.0.0.1 www.yahoo.com\n" : "") + "127.0.0.1 localhost\n";
        Files.write(Paths.get("target/hosts"), hosts.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, where Retrofit hands in the server's answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one opened, once the server's answers have landed. */
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return launch(next[0]);
    }
}
