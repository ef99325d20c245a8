package net.seltetor.shahrdary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.iki.elonen.NanoHTTPD;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import reportserver.ReportServer;

/** Runs the app under Robolectric against the stand-in report server: what the start and the tests share. */
public class AppRun {

    public static ReportServer server;

    /** Starts a new stand-in server on a free port of 127.0.0.1 and points the app's server setting at it. */
    public static ReportServer startServer() throws IOException {
        // Only one server runs at a time. The previous test's server is stopped before the setting
        // points at a new one.
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the system pick a free port, and getListeningPort then gives the one chosen.
        server = new ReportServer(0);
        // Daemon threads, so a server left running never keeps the JVM alive after the tests.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("shahrdary.server", "http://127.0.0.1:" + server.getListeningPort() + "/");
        return server;
    }

    /** The app's internet check resolves www.yahoo.com: the hosts file that the JVM reads makes it answer. */
    public static void online(boolean on) throws IOException {
        String hosts = (on ? "127.0.0.1 www.yahoo.com\n" : "") + "127.0.0.1 localhost\n";
        Files.write(Paths.get("target/hosts"), hosts.getBytes(StandardCharsets.UTF_8));
    }

    /** A first start, online: the server runs and the app's shared lists hold nothing from an earlier test. */
    public static ReportServer fresh() throws IOException {
        online(true);
        // These static fields outlive each activity within one JVM. Without this, a test would see
        // the last test's photos, lists and recording.
        MainActivity.pictureList.clear();
        MainActivity.provinceList.clear();
        MainActivity.requestTypes.clear();
        MainActivity.recorded = null;
        MainActivity.isSendFromSMS = false;
        // frames come when the clock is advanced, so the main screen's endless animation lets the looper idle
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps its roots from an earlier test's folders
        try {
            // Reads a private field by its name. If the support library renames it, every test
            // fails here with an AssertionError.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return startServer();
    }

    /** Signs this number in at the server, as the code screen does, and keeps the token as the app does. */
    public static String signIn(String mobile) throws IOException {
        ApiInterface api = new RetrofitProvider().getApi();
        api.verify(mobile).execute();
        String token = api.register(mobile, server.codeSentTo(mobile)).execute().body().getApiToken();
        AppClass.setMobileNumber(mobile);
        AppClass.setApiToken(token);
        return token;
    }

    /**
     * Needs signIn first, since it sends the token AppClass holds.
     */
    public static void saveProfile(String name, String sex, String province, String city) throws IOException {
        new RetrofitProvider().getApi().updateProfile(Utils.textBuilder(AppClass.getApiToken()), Utils.textBuilder(name),
                Utils.textBuilder(sex), Utils.profileImageBuilder(null), Utils.textBuilder("3"), Utils.textBuilder("7"),
                Utils.textBuilder("1370"), Utils.textBuilder(province), Utils.textBuilder(city)).execute();
    }

    /** Clicks the view that shows this text, or the clickable layout that holds it. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, !found.isEmpty());
        View view = found.get(0);
        // Climbs to the nearest clickable ancestor. The first match must have one, or the climb
        // runs past the view tree.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** A small JPEG, as the camera or the gallery would give. */
    public static File photo(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Clicks an item of a list once the list has laid it out. */
    public static void clickItem(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Runs the main looper for one frame: a drawn window holds its messages back until the next frame. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** Runs the main looper, where Retrofit hands in the server's answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s of wall clock, because answers arrive on network threads in real
        // time, not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            frame();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component, so an intent without one cannot be
        // launched here. T must match that class.
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that this one opened, once the server's answers have landed. */
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so the one found inside the lambda is kept
        // in this array.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return launch(next[0]);
    }
}
