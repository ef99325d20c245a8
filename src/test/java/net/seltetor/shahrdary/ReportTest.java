/*
 * Robolectric tests for the main report flow, the profile and token checks at start, the drawer,
 * history and emergency numbers, plus helpers OfflineAndPlacesTest also uses. Each setUp resets
 * the app's shared state, starts a new server, grants the six permissions, signs a number in and
 * saves a profile, keeping the token. Tests reach the main screen from SplashActivity through
 * mainScreen, drive dialogs and handlers the way a user would, and supply camera, gallery and
 * microphone results themselves. Outcomes are checked on screen, in AppClass and MainActivity
 * state, and in the server's own history read through the same API.
 */
package net.seltetor.shahrdary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import net.seltetor.shahrdary.activitys.DesignActivity;
import net.seltetor.shahrdary.activitys.EmergencyNumbersActivity;
import net.seltetor.shahrdary.activitys.HistoryActivity;
import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.activitys.ProfileActivity;
import net.seltetor.shahrdary.activitys.SplashActivity;
import net.seltetor.shahrdary.activitys.SubmitPhoneActivity;
import net.seltetor.shahrdary.models.UserModel;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Six permissions; mainScreenAsksForThePermissionsFirst expects a request for all six after
     * one is denied.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.SEND_SMS,
            Manifest.permission.CAMERA};

    /**
     * Kept from setUp to read history straight from the server, to send reports directly, and to
     * check that exit can leave it in place.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        // Must precede signIn, which needs the server and property that fresh sets up.
        AppRun.fresh();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        token = AppRun.signIn("09351112233");
        AppRun.saveProfile("رضا کریمی", "male", "تهران", "ری");
    }

    /** From the start: SplashActivity loads the lists and opens the main screen, which checks the token. */
    static MainActivity mainScreen() throws Exception {
        // follow waits until the splash screen has started the next activity, which happens after
        // the server answers, and launches it as a MainActivity.
        MainActivity main = AppRun.follow(Robolectric.setupActivity(SplashActivity.class));
        // Waits for the loaded request types plus one of three outcomes: a filled profile, the
        // screen finishing on a refused token, or a pending started activity such as the profile
        // screen. peek leaves that intent in place, so callers can still take it with
        // getNextStartedActivity.
        AppRun.waitFor(() -> !MainActivity.requestTypes.isEmpty() && (AppClass.getProfileFilled() || main.isFinishing()
                || shadowOf(main).peekNextStartedActivity() != null));
        return main;
    }

    /**
     * A GPS fix with 5 m accuracy stamped with the current time, for simulateLocation or
     * setLastKnownLocation.
     */
    static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The application's location service; its shadow is where tests feed fixes, turn providers off
     * and count listeners.
     */
    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void mainScreenShowsTheSignedInUser() throws Exception {
        MainActivity main = mainScreen();
        View header = main.findViewById(R.id.navigation_view);
        assertEquals("رضا کریمی", ((TextView) header.findViewById(R.id.drawer_user_name)).getText().toString());
        assertEquals("09351112233", ((TextView) header.findViewById(R.id.drawer_user_mobile)).getText().toString());
        assertEquals("رضا کریمی", AppClass.getName());
    }

    @Test
    public void userWithoutProfileIsSentToTheProfileScreen() throws Exception {
        // A second number with no saved profile replaces setUp's token, so the main screen must
        // send it to the profile screen.
        AppRun.signIn("09350000000");
        MainActivity main = mainScreen();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives a UserModel extra carrying this mobile.
        assertEquals("09350000000", ((UserModel) profile.getSerializableExtra("user")).getMobile());
    }

    @Test
    public void unknownTokenIsClearedAndThePhoneScreenOpens() throws Exception {
        // The server does not know this token, so the main screen must clear it to an empty
        // string, finish, and open the phone screen.
        AppClass.setApiToken("no-such-token");
        MainActivity main = mainScreen();
        AppRun.waitFor(main::isFinishing);
        assertEquals("", AppClass.getApiToken());
        assertEquals(SubmitPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenAsksForThePermissionsFirst() throws Exception {
        // With camera denied, the main screen first shows a dialog; its neutral button leads to a
        // request for all six permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = mainScreen();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.frame();
        assertEquals(6, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        main.onSendProblemClick(null);
        // Passes if nothing was started, or if what was started is not the camera.
        assertTrue(shadowOf(main).peekNextStartedActivity() == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(
                shadowOf(main).peekNextStartedActivity().getAction()));
    }

    @Test
    public void problemIsReportedWithPhotosVoiceAndDescription() throws Exception {
        MainActivity main = mainScreen();
        // No frame runs here; the frames inside the clicks and waits below deliver the fix.
        shadowOf(locationManager()).simulateLocation(at(35.7, 51.4));
        AppRun.click(main.findViewById(R.id.send_problem_ll), "ارسال مشکل");
        // The send click opens the camera; takePhoto answers it with a photo.
        takePhoto(main);

        // Position 5 is category "6", shown in history with the traffic type.
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), 5);
        Dialog last = ShadowDialog.getLatestDialog();
        ((EditText) last.findViewById(R.id.final_submit_dialog_description)).setText("چراغ راهنمایی خراب است");
        last.findViewById(R.id.final_submit_dialog_add_image).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is the gallery, which starts ACTION_GET_CONTENT.
        choose.getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = AppRun.photo(new File(main.getCacheDir(), "gallery.jpg"));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // One camera photo plus one gallery photo gives a count of 2.
        assertEquals("2 تصویر", ((TextView) last.findViewById(R.id.final_submit_image_count)).getText().toString());

        recordVoice(last);
        // Removing the sound must clear the recorded file and enable recording again.
        last.findViewById(R.id.remove_sound).performClick();
        assertEquals(null, MainActivity.recorded);
        assertTrue(last.findViewById(R.id.final_submit_dialog_record_voice).isEnabled());
        recordVoice(last);
        // ShadowMediaPlayer only prepares sources it has info for; this gives the recorded path a
        // 1000 ms length with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MainActivity.recorded.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the app creates, so its playing state can be polled.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        last.findViewById(R.id.voice_play_btn).performClick();
        AppRun.waitFor(() -> player[0].isPlaying());

        last.findViewById(R.id.final_submit_dialog_submit).performClick();
        // An empty picture list marks that the send has finished.
        AppRun.waitFor(() -> MainActivity.pictureList.isEmpty());
        assertEquals("گزارش شما با موفقیت ثبت شد.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The newest report is first in the server's data array.
        JsonObject report = history().get(0).getAsJsonObject();
        assertEquals("6", report.get("category").getAsString());
        assertEquals("ترافیک", report.get("type").getAsString());
        assertEquals("35.7,51.4", report.get("lat").getAsString() + "," + report.get("lng").getAsString());
        assertEquals("چراغ راهنمایی خراب است", report.get("description").getAsString());
        assertEquals(2, report.getAsJsonArray("images").size());
        assertTrue(report.has("voice"));
        assertEquals(null, MainActivity.recorded);
        // After a successful send, the voice and category are both reset.
        assertEquals("0", AppClass.getCategoryId());

        main.onSendProblemClick(null);
        // With nothing held, the next send starts the camera again.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void reportStartsAfterARestartAndCancelDropsIt() throws Exception {
        // A category left stored from an earlier run must not stop a new report from starting with
        // the camera.
        AppClass.setCategoryId(9);
        MainActivity main = mainScreen();
        main.onSendProblemClick(null);
        takePhoto(main);
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), 0);
        Dialog last = ShadowDialog.getLatestDialog();
        // Pads the list to five entries by repeating the first photo, the count at which adding
        // must stop.
        while (MainActivity.pictureList.size() < 5) {
            MainActivity.pictureList.add(MainActivity.pictureList.get(0));
        }
        last.findViewById(R.id.final_submit_dialog_add_image).performClick();
        // Adding a sixth photo must open no new dialog and leave the report dialog showing.
        assertTrue("no sixth photo", ShadowDialog.getLatestDialog() == last && last.isShowing());
        last.findViewById(R.id.final_submit_dialog_record_voice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recorder_button).performClick();
        // Advancing 61 s of looper time lets the recording stop by itself, without a second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull("recording stops after a minute", MainActivity.recorded);
        // Cancel must drop the photos and category, so the next send starts with the camera and
        // the server holds no report.
        last.findViewById(R.id.final_submit_dialog_cancel).performClick();

        assertTrue(MainActivity.pictureList.isEmpty());
        assertEquals("0", AppClass.getCategoryId());
        main.onSendProblemClick(null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(0, history().size());
    }

    @Test
    public void historyListsTheReportsNewestFirst() throws Exception {
        // Two reports go straight to the server, categories 1 then 6, each with no voice and five
        // image parts.
        for (String category : new String[]{"1", "6"}) {
            new RetrofitProvider().getApi().sendProblem(text(token), text("35.7"), text("51.4"), text(category), text(""),
                    net.seltetor.shahrdary.helper.Utils.voiceBuilder(null), image(1), image(2), image(3), image(4), image(5)).execute();
        }
        HistoryActivity history = Robolectric.setupActivity(HistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        // Waits until both rows are laid out.
        AppRun.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        // Newest first: the first row is the second report, numbered 2, with the traffic type of
        // category 6.
        assertEquals("شماره: 2", ((TextView) first.findViewById(R.id.history_title)).getText().toString());
        assertEquals("نوع: ترافیک", ((TextView) first.findViewById(R.id.history_type)).getText().toString());
        assertEquals("وضعیت: در انتظار بررسی", ((TextView) first.findViewById(R.id.history_status)).getText().toString());
        assertEquals("روش درخواست: اپلیکیشن", ((TextView) first.findViewById(R.id.history_send_method)).getText().toString());
        // The date starts as yyyy-MM-dd followed by a space.
        assertTrue(((TextView) first.findViewById(R.id.history_date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
    }

    @Test
    public void historyRefusedByTheServerShowsItsError() {
        // An unknown token makes the server refuse, and the history screen must show the server's
        // error text in a toast.
        AppClass.setApiToken("no-such-token");
        Robolectric.setupActivity(HistoryActivity.class);
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("توکن نامعتبر است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emergencyNumbersAreListedAndDialled() {
        EmergencyNumbersActivity numbers = Robolectric.setupActivity(EmergencyNumbersActivity.class);
        RecyclerView list = numbers.findViewById(R.id.phones_recycler_view);
        // Waits for the adapter and at least two laid-out rows, since the second row's button is
        // clicked.
        AppRun.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("آتش نشانی", ((TextView) list.getChildAt(0).findViewById(R.id.phone_title)).getText().toString());
        list.getChildAt(1).findViewById(R.id.phone_btn).performClick();
        Intent dial = shadowOf(numbers).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The second number is dialled through ACTION_DIAL with a tel: URI, so no call permission
        // is used.
        assertEquals("tel:115", dial.getDataString());
    }

    @Test
    public void drawerOpensItsScreensAndPages() throws Exception {
        MainActivity main = mainScreen();
        View header = main.findViewById(R.id.navigation_view);
        // Opens the drawer through the view labelled with the menu text.
        AppRun.click(main.findViewById(android.R.id.content), "منو");

        header.findViewById(R.id.drawer_doned_list).performClick();
        // Position 5 is the traffic category, whose actions page is opened in a browser intent.
        AppRun.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.choose_dialog_cats_recycler), 5);
        assertEquals("http://city.example/eghdamat/traffic/", shadowOf(main).getNextStartedActivity().getDataString());

        header.findViewById(R.id.drawer_profile).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        // The profile screen receives the saved profile inside the UserModel extra.
        assertEquals("رضا کریمی", ((UserModel) profile.getSerializableExtra("user")).getProfile().getName());
        header.findViewById(R.id.drawer_share).performClick();
        // Share starts a chooser; the text to share is in the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://cafebazaar.ir/app/net.seltetor.shahrdary/"));
        header.findViewById(R.id.drawer_archive).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.drawer_support).performClick();
        assertEquals(DesignActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        header.findViewById(R.id.drawer_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.frame();
        assertEquals("", AppClass.getApiToken());
        // The main screen starts one activity, and that one opens the phone screen; the second
        // follow launches it.
        SubmitPhoneActivity phone = AppRun.follow(AppRun.follow(main));
        assertFalse(phone.isFinishing());
    }

    @Test
    public void drawerExitClosesTheApp() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.navigation_view).findViewById(R.id.drawer_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.frame();
        assertTrue(main.isFinishing());
        assertEquals(token, AppClass.getApiToken());
    }

    // the camera writes its photo where the picker asked, then answers
    static void takePhoto(MainActivity main) throws Exception {
        // The camera intent gives, in EXTRA_OUTPUT, the URI the app will read the photo from.
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = AppRun.photo(new File(main.getCacheDir(), "camera.jpg"));
        // Writing through the content resolver reaches the FileProvider file behind the URI, whose
        // roots fresh cleared.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(photo.toPath(), out);
        }
        // The result carries no data, since the photo is already at the requested URI.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    // the microphone's part: the recorder writes the file
    private static void recordVoice(Dialog finalDialog) throws Exception {
        // Opens the recorder dialog; its button is clicked once to start and once to stop, with a
        // frame between.
        finalDialog.findViewById(R.id.final_submit_dialog_record_voice).performClick();
        View recorder = ShadowDialog.getLatestDialog().findViewById(R.id.recorder_button);
        recorder.performClick();
        AppRun.frame();
        recorder.performClick();
        // The app sets recorded once it has stopped.
        AppRun.waitFor(() -> MainActivity.recorded != null);
        // Gives the file a few bytes of content so the app has something to play and send.
        Files.write(MainActivity.recorded.toPath(), new byte[]{1, 2, 3});
        // With a recording held, the record button must be disabled.
        assertFalse(finalDialog.findViewById(R.id.final_submit_dialog_record_voice).isEnabled());
    }

    private JsonArray history() throws Exception {
        // Reads the history straight from the server with the saved token, without the app's
        // screens.
        String body = new RetrofitProvider().getApi().getHistory(token).execute().body().string();
        // The reports are in the JSON answer's data array.
        return new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("data");
    }

    private static okhttp3.RequestBody text(String value) {
        return net.seltetor.shahrdary.helper.Utils.textBuilder(value);
    }

    private static okhttp3.MultipartBody.Part image(int number) {
        // Each part is named imageN, as the app names its photo parts.
        return net.seltetor.shahrdary.helper.Utils.imageBuilder(null, "image" + number);
    }
}
