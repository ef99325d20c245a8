/*
 * Robolectric tests for what the main screen does with the device's location: showing the place,
 * routing, attaching it to reports, and the SMS report used when offline; also opening other apps
 * and the secondary screens. Each setUp resets the shared app state, starts a new server, grants
 * permissions, signs a number in and saves its profile. Each test then builds the main screen
 * through ReportTest.mainScreen and calls its click handlers directly. Results are read from
 * Robolectric shadows (dialogs, toasts, started intents, location and SMS managers) or from the
 * server's history.
 */
package net.seltetor.shahrdary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Binder;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import net.seltetor.shahrdary.activitys.DesignActivity;
import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.activitys.MapsActivity;
import net.seltetor.shahrdary.activitys.SetadKhabari;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineAndPlacesTest {

    /**
     * Set by each test before smsDialog or install run, since both read it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must come before signIn, which talks to the server that fresh starts through the
        // property it sets.
        AppRun.fresh();
        // Grants the same six permissions as ReportTest, before any activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ReportTest.PERMISSIONS);
        AppRun.signIn("09171234567");
        // With a saved profile, mainScreen's wait ends on a filled profile and not on a redirect
        // to the profile screen.
        AppRun.saveProfile("مریم", "female", "فارس", "شیراز");
    }

    /**
     * Reads the android.R.id.message text of the newest dialog, so it only works while the app's
     * last dialog is the one being checked.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void locationUpdatesReachTheMainScreenAndImHereShowsThePlace() throws Exception {
        // The permission result below, request code 215 with empty arrays, is what the next
        // assertion expects to register exactly one location listener.
        main = ReportTest.mainScreen();
        main.onRequestPermissionsResult(215, new String[0], new int[0]);
        assertEquals(1, shadowOf(ReportTest.locationManager()).getLocationUpdateListeners().size());
        shadowOf(ReportTest.locationManager()).simulateLocation(ReportTest.at(29.61, 52.53));
        // The choreographer is paused, so the simulated fix only reaches the listener once one
        // frame of looper time runs.
        AppRun.frame();
        main.onImHereClick(null);
        Intent here = shadowOf(main).getNextStartedActivity();
        // The map screen must receive the fix passed on by onImHereClick.
        assertEquals(MapsActivity.class.getName(), here.getComponent().getClassName());

        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, here).setup().get();
        // The WebView is the first child of the content view; its last loaded URL ends with
        // q=lat,lng, here q=29.61,52.53.
        String shown = shadowOf((WebView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(shown, shown.endsWith("q=29.61,52.53"));
    }

    @Test
    public void lastKnownLocationIsTheFallbackOfAReport() throws Exception {
        // This fix is in place only while the screen starts.
        shadowOf(ReportTest.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, ReportTest.at(36.3, 59.6));
        main = ReportTest.mainScreen();
        // Cleared once the screen is up, so the report can only carry 36.3,59.6 if the fix read at
        // start is kept.
        shadowOf(ReportTest.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        main.onSendProblemClick(null);
        ReportTest.takePhoto(main);
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.final_submit_dialog_submit).performClick();
        // An empty picture list marks that the send has finished.
        AppRun.waitFor(() -> MainActivity.pictureList.isEmpty());
        String history = new RetrofitProvider().getApi().getHistory(AppClass.getApiToken()).execute().body().string();
        // The server's JSON holds lat and lng as strings, so the match includes the quotes.
        assertTrue(history, history.contains("\"lat\":\"36.3\",\"lng\":\"59.6\""));
    }

    @Test
    public void reportWaitsForALocationAndIsKeptWhenRefused() throws Exception {
        main = ReportTest.mainScreen();
        main.onSendProblemClick(null);
        ReportTest.takePhoto(main);
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), 0);
        Dialog report = ShadowDialog.getLatestDialog();
        // No fix yet, so submit must show the waiting message and send nothing.
        report.findViewById(R.id.final_submit_dialog_submit).performClick();
        assertEquals("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", message());

        shadowOf(ReportTest.locationManager()).simulateLocation(ReportTest.at(35.7, 51.4));
        AppRun.frame();
        // An unknown token makes the server refuse, which exercises the failure path after the
        // location is known.
        AppClass.setApiToken("no-such-token");
        main.onSendProblemClick(null);
        // The dialog kept from the first attempt is submitted again.
        report.findViewById(R.id.final_submit_dialog_submit).performClick();
        AppRun.waitFor(() -> message().equals("گزارش شما ثبت نشد! لطفا دوباره تلاش کنید."));
        // After the refusal, the one camera photo is still held for another try.
        assertEquals(1, MainActivity.pictureList.size());
    }

    @Test
    public void locationMustBeOnToSendAndKnownToShowOrRoute() throws Exception {
        main = ReportTest.mainScreen();
        shadowOf(ReportTest.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.onSendProblemClick(null);
        assertEquals("برای استفاده از برنامه مکان دستگاه باید روشن باشد!", message());
        main.onImHereClick(null);
        // Show-my-place uses a dialog for the waiting message, while routing (below) uses a toast
        // with the same text.
        assertEquals("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", message());
        main.onRoutingClick(null);
        assertEquals("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void problemIsSentBySmsWhenOffline() throws Exception {
        main = ReportTest.mainScreen();
        MainActivity.requestTypes.clear();
        // Writes a hosts file without the host the app's internet check resolves, so the check
        // fails and the app acts offline.
        AppRun.online(false);
        // SmsManager.getDefault needs this service to be found before it can send.
        smsService();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Picks the item at position 12 of the category list.
        smsDialog(12);
        // no location yet: nothing is sent, and cancel drops the category
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_description)).setText("درخت افتاده");
        ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_submit).performClick();
        assertEquals("در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", ShadowToast.getTextOfLatestToast());
        // No recorded multipart params means nothing was sent.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_cancel).performClick();
        // Cancel must reset the stored category to "0".
        assertEquals("0", AppClass.getCategoryId());

        shadowOf(ReportTest.locationManager()).simulateLocation(ReportTest.at(35.7, 51.4));
        AppRun.frame();
        // Position 3 is sent as "4_", so the category number is position plus one, as position 5
        // gives category "6" in ReportTest.
        smsDialog(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_submit).performClick();
        // A fix but an empty description still sends nothing.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_description)).setText("درخت افتاده");
        ShadowDialog.getLatestDialog().findViewById(R.id.Send_with_sms_submit).performClick();
        assertEquals("30001234567890", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The parts join to category, underscore, newline, "lat,lng", underscore, description:
        // here "4_", "\n", "35.7,51.4", "_", then the text.
        assertEquals("4_\n35.7,51.4_درخت افتاده", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        // A successful send closes the SMS dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void routingOpensTheMapsAppOrElseTheMapsPage() throws Exception {
        main = ReportTest.mainScreen();
        shadowOf(ReportTest.locationManager()).simulateLocation(ReportTest.at(35.7, 51.4));
        AppRun.frame();
        // With checkActivities on, startActivity throws unless some registered activity resolves
        // the intent, so install decides which branch the app can take.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        install(new ComponentName("org.browser", "org.browser.Main"), browser);
        main.onRoutingClick(null);
        Intent page = shadowOf(main).getNextStartedActivity();
        // No component means an implicit intent, resolved by the http filter registered just
        // above.
        assertNull(page.getComponent());
        // saddr carries the current fix as "lat,lng".
        assertEquals("http://maps.google.com/maps?f=d&saddr=35.7,51.4", page.getDataString());

        // The same http filter is used, so only the package name tells this maps app from the
        // browser.
        install(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), browser);
        main.onRoutingClick(null);
        assertEquals("com.google.android.apps.maps", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void findParkingOpensTheCarAppOrItsStorePage() throws Exception {
        main = ReportTest.mainScreen();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.onFindParkingClick(null);
        assertEquals("اپلیکیشن بازار روی گوشی شما نصب نیست!", ShadowToast.getTextOfLatestToast());

        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addCategory(Intent.CATEGORY_DEFAULT);
        store.addDataScheme("bazaar");
        install(new ComponentName("com.farsitel.bazaar", "com.farsitel.bazaar.Main"), store);
        main.onFindParkingClick(null);
        // The store app's own URI scheme points at the car app's details page.
        assertEquals("bazaar://details?id=net.seltetor.mycar", shadowOf(main).getNextStartedActivity().getDataString());

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(new ComponentName("net.seltetor.mycar", "net.seltetor.mycar.Main"), launcher);
        main.onFindParkingClick(null);
        // Once its launcher entry exists, the car app is started by its component and the store is
        // skipped.
        assertEquals("net.seltetor.mycar", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void actionsECitizenAndSupportOpenAndClose() throws Exception {
        main = ReportTest.mainScreen();
        AppRun.click(main.findViewById(android.R.id.content), "اقدامات");
        // follow waits until the main screen has started the actions screen, then launches it.
        SetadKhabari actions = AppRun.follow(main);
        actions.onBackPressed();
        assertTrue(actions.isFinishing());

        AppRun.click(main.findViewById(android.R.id.content), "شهروند الکترونیک");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.e_citizen_dialog_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Built directly, since this test does not open the support screen from the main screen.
        DesignActivity support = Robolectric.setupActivity(DesignActivity.class);
        support.onBackPressed();
        assertTrue(support.isFinishing());
    }

    // offline, the main screen offers the SMS report; yes, then this category
    private void smsDialog(int category) {
        // Offline, the first dialog asks whether to report by SMS; the positive button accepts it.
        main.onSendProblemClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One frame lets the category dialog appear and lay out before its list is searched.
        AppRun.frame();
        // clickItem waits until this position is laid out, so positions beyond the visible rows
        // also work.
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), category);
    }

    // the phone's SMS service, which SmsManager asks for the SIM to send from
    private static void smsService() {
        // Every call through the proxy answers by return type: 1 for int methods, false for
        // boolean ones, and a new Binder for anything else.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false : new Binder()));
        // Without this flag the registered binder is not handed out by the service manager.
        ShadowServiceManager.setServiceAvailability("isms", true);
    }

    /**
     * Registers the activity and its intent filter with the shadow package manager, so intents
     * resolve to it while checkActivities is on.
     */
    private void install(ComponentName component, IntentFilter filter) {
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
