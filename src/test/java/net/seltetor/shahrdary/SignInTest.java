/*
 * Robolectric tests that drive sign-in through the real screens: phone entry, code entry, and then
 * the profile, which is followed through the splash to the main screen. Each test takes the
 * ReportServer that AppRun.fresh() returns and reads the code it issued with codeSentTo. It also
 * keeps a Retrofit ApiInterface that calls that server directly, which lets a test set up state
 * without the UI (codeScreen, AppRun.signIn) and check what the server stored afterwards. Screen
 * changes are checked through the next started activity that AppRun.follow or the activity shadow
 * returns.
 */
package net.seltetor.shahrdary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.activitys.ProfileActivity;
import net.seltetor.shahrdary.activitys.SplashActivity;
import net.seltetor.shahrdary.activitys.SubmitCodeActivity;
import net.seltetor.shahrdary.activitys.SubmitPhoneActivity;
import net.seltetor.shahrdary.models.ProfileModel;
import net.seltetor.shahrdary.models.UserModel;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Eleven digits, the only length ReportServer.verify accepts (\d{11}); the refusal test uses
     * the empty string and a ten-digit number beside it.
     */
    private static final String MOBILE = "09121234567";

    private ReportServer server;
    /**
     * Built fresh in setUp, so its calls go to the server of the current test; the assertions use
     * it to read the server's stored user and profile.
     */
    private ApiInterface api;

    @Before
    public void setUp() throws Exception {
        server = AppRun.fresh();
        api = new RetrofitProvider().getApi();
        // Granted before each test so the phone screen does not stop on the permission prompt;
        // phoneScreenAsksForTheSmsPermissionFirst denies it again to reach that prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
    }

    @Test
    public void phoneNumberIsSentAndTheCodeScreenOpens() throws Exception {
        SubmitPhoneActivity phone = Robolectric.setupActivity(SubmitPhoneActivity.class);
        ((EditText) phone.findViewById(R.id.mobile_ed)).setText(MOBILE);
        AppRun.click(phone.findViewById(android.R.id.content), "ارسال کد تایید");

        // The click alone has to reach the server and start the code screen; the asserts below
        // check each effect: a code issued for MOBILE, the number kept in AppClass, and the phone
        // screen finishing.
        SubmitCodeActivity code = AppRun.follow(phone);
        assertNotNull(server.codeSentTo(MOBILE));
        assertEquals(MOBILE, AppClass.getMobileNumber());
        assertTrue(phone.isFinishing());
        assertNotNull(code);
    }

    @Test
    public void phoneNumberOfAnotherLengthIsRefused() {
        SubmitPhoneActivity phone = Robolectric.setupActivity(SubmitPhoneActivity.class);
        // Each value is refused before any request is sent: codeSentTo stays null for it, and
        // after both attempts no activity has been started.
        for (String mobile : new String[]{"", "0912123456"}) {
            ((EditText) phone.findViewById(R.id.mobile_ed)).setText(mobile);
            // Called directly with a null view, because the handler does not need the clicked view
            // for this path.
            phone.onSubmitPhoneNumber(null);
            assertEquals("لطفا اطلاعات را به درستی وارد نمایید!", ShadowToast.getTextOfLatestToast());
            assertNull(server.codeSentTo(mobile));
        }
        assertNull(shadowOf(phone).getNextStartedActivity());
    }

    @Test
    public void phoneScreenAsksForTheSmsPermissionFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECEIVE_SMS);
        SubmitPhoneActivity phone = Robolectric.setupActivity(SubmitPhoneActivity.class);
        // Pressing the dialog's positive button has to lead to a runtime request for RECEIVE_SMS;
        // frame() lets the posted work run before the requested permission is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.frame();
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(phone).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void rightCodeSignsInAndOpensTheProfile() throws Exception {
        // codeScreen has already made the server issue a code, so typing it is enough: no submit
        // button is pressed, and the screen sends the code by itself once it is entered.
        SubmitCodeActivity code = codeScreen();
        ((EditText) code.findViewById(R.id.verification_code_edittext)).setText(server.codeSentTo(MOBILE));

        ProfileActivity profile = AppRun.follow(code);
        UserModel user = (UserModel) profile.getIntent().getSerializableExtra("user");
        assertEquals(MOBILE, user.getMobile());
        assertEquals(user.getApiToken(), AppClass.getApiToken());
        // A second lookup by the stored token proves that the server itself accepts that token,
        // beyond the two local copies agreeing.
        assertEquals(MOBILE, api.checkToken(AppClass.getApiToken()).execute().body().getMobile());
    }

    @Test
    public void wrongCodeShowsTheErrorAndSignsNothingIn() throws Exception {
        SubmitCodeActivity code = codeScreen();
        // The wrong code always differs from the issued one: if the server happened to issue
        // 11111, 22222 is used instead.
        String wrong = server.codeSentTo(MOBILE).equals("11111") ? "22222" : "11111";
        EditText field = code.findViewById(R.id.verification_code_edittext);
        // Four digits must not trigger a request: one frame later no toast has appeared. Server
        // codes are always five digits (%05d).
        field.setText("1111");
        AppRun.frame();
        assertNull(ShadowToast.getLatestToast());

        field.setText(wrong);
        // The request and its answer are asynchronous, so the test polls until the toast shows
        // rather than asserting at once.
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("مشکلی در ارسال اطلاعات به وجود آمده است!", ShadowToast.getTextOfLatestToast());
        // No token is kept after the failure; the empty string is what AppClass holds for that.
        assertEquals("", AppClass.getApiToken());
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void codeIsResentOnlyAfterTheTwoMinuteCountdown() throws Exception {
        SubmitCodeActivity code = codeScreen();
        TextView resend = code.findViewById(R.id.resend_btn);
        String first = server.codeSentTo(MOBILE);
        // The countdown already reads 01:59 right after setup, one second below two minutes.
        assertEquals("01:59", resend.getText().toString());
        seconds(30);
        assertEquals("01:29", resend.getText().toString());
        // With 110 s gone in total, about 9 s remain, so this click must not ask for a new code;
        // the stored code is unchanged.
        seconds(80);
        resend.performClick();
        AppRun.frame();
        assertEquals(first, server.codeSentTo(MOBILE));

        // After 120 s in total the countdown has ended and the button shows its resend label
        // again.
        seconds(10);
        assertEquals("ارسال مجدد کد", resend.getText().toString());
        resend.performClick();
        // The label going back to 01:59 marks the restarted countdown; by then the server has
        // issued a new code.
        AppRun.waitFor(() -> resend.getText().toString().equals("01:59"));
        assertNotEquals(first, server.codeSentTo(MOBILE));
    }

    @Test
    public void changeNumberGoesBackToThePhoneScreen() throws Exception {
        SubmitCodeActivity code = codeScreen();
        AppRun.click(code.findViewById(android.R.id.content), "تغییر شماره");
        // Change number opens the phone screen again and closes the code screen.
        assertEquals(SubmitPhoneActivity.class.getName(), shadowOf(code).getNextStartedActivity().getComponent().getClassName());
        assertTrue(code.isFinishing());
    }

    @Test
    public void codeFromAnSmsIsFilledInAndSubmitted() throws Exception {
        SubmitCodeActivity code = codeScreen();
        // The code sits after a text prefix in the body, so the screen has to take the code out of
        // the whole SMS text. The broadcast goes through the activity, with smsIntent building the
        // PDU.
        code.sendBroadcast(smsIntent("کد تایید شهر-یار: " + server.codeSentTo(MOBILE)));

        ProfileActivity profile = AppRun.follow(code);
        assertEquals(MOBILE, ((UserModel) profile.getIntent().getSerializableExtra("user")).getMobile());
        assertNotEquals("", AppClass.getApiToken());
    }

    @Test
    public void profileShowsTheSavedData() throws Exception {
        // Both steps go straight to the server. The day, month and year asserted below are not
        // passed here, so they come from AppRun.saveProfile.
        String token = AppRun.signIn(MOBILE);
        AppRun.saveProfile("سارا احمدی", "female", "اصفهان", "کاشان");
        ProfileActivity profile = profileScreen(api.checkToken(token).execute().body());

        assertEquals("سارا احمدی", ((EditText) profile.findViewById(R.id.profile_fl_name)).getText().toString());
        assertEquals("3", ((EditText) profile.findViewById(R.id.profile_day)).getText().toString());
        assertEquals("7", ((EditText) profile.findViewById(R.id.profile_month)).getText().toString());
        assertEquals("1370", ((EditText) profile.findViewById(R.id.profile_year)).getText().toString());
        // Child 0 of the gender group stands for the saved "female"; the save test checks child 1
        // and gets "male".
        assertTrue(((RadioButton) ((RadioGroup) profile.findViewById(R.id.profile_gender)).getChildAt(0)).isChecked());
        assertEquals("اصفهان", ((Spinner) profile.findViewById(R.id.profile_province)).getSelectedItem().toString());
        assertEquals("کاشان", ((Spinner) profile.findViewById(R.id.profile_city)).getSelectedItem().toString());
    }

    @Test
    public void profileIsSavedWithItsPhotoAndSplashThenOpensTheMainScreen() throws Exception {
        String token = AppRun.signIn(MOBILE);
        ProfileActivity profile = profileScreen(api.checkToken(token).execute().body());
        profile.findViewById(R.id.change_profile_image).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picked photo is returned as if from the gallery: ACTION_GET_CONTENT with a file Uri.
        // The ImagePicker stub turns that into the image path through data.getData().getPath().
        File picked = AppRun.photo(new File(profile.getCacheDir(), "picked.jpg"));
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ((EditText) profile.findViewById(R.id.profile_fl_name)).setText("علی رضایی");
        ((EditText) profile.findViewById(R.id.profile_day)).setText("21");
        ((EditText) profile.findViewById(R.id.profile_month)).setText("12");
        ((EditText) profile.findViewById(R.id.profile_year)).setText("1365");
        ((RadioButton) ((RadioGroup) profile.findViewById(R.id.profile_gender)).getChildAt(1)).setChecked(true);
        ((Spinner) profile.findViewById(R.id.profile_province)).setSelection(3);
        // Changing the province refills the city spinner; the frame lets that happen before city
        // index 1 is chosen, or the choice would land in the old list.
        AppRun.frame();
        ((Spinner) profile.findViewById(R.id.profile_city)).setSelection(1);
        AppRun.click(profile.findViewById(android.R.id.content), "ذخیره");

        // Saving opens the splash, and the splash opens the main screen; each follow takes the
        // activity the previous one started.
        SplashActivity splash = AppRun.follow(profile);
        MainActivity main = AppRun.follow(splash);
        assertNotNull(main);
        ProfileModel saved = api.checkToken(token).execute().body().getProfile();
        assertEquals("علی رضایی", saved.getName());
        assertEquals("male", saved.getSex());
        assertEquals("21/12/1365", saved.getDay() + "/" + saved.getMonth() + "/" + saved.getYear());
        assertEquals("فارس", saved.getProvince());
        assertEquals("شیراز", saved.getCity());
        // The server files each upload under "uploads/" (see readBody). The assert message shows
        // the actual path if the check fails.
        assertTrue(saved.getImage(), saved.getImage().startsWith("uploads/"));
    }

    @Test
    public void profileMissingAFieldIsNotSent() throws Exception {
        String token = AppRun.signIn(MOBILE);
        ProfileActivity profile = profileScreen(api.checkToken(token).execute().body());
        // The first attempt has an empty form. The second, below, has a name and a province but
        // the city left at its initial selection. The third has province and city but the name
        // cleared. Each must be refused on the device.
        profile.onProfileUpdateClick(null);
        ((Spinner) profile.findViewById(R.id.profile_province)).setSelection(3);
        AppRun.frame();
        ((EditText) profile.findViewById(R.id.profile_fl_name)).setText("علی");
        profile.onProfileUpdateClick(null);
        ((Spinner) profile.findViewById(R.id.profile_city)).setSelection(1);
        ((EditText) profile.findViewById(R.id.profile_fl_name)).setText("");
        profile.onProfileUpdateClick(null);
        // Three toasts for three attempts show that each one was refused locally.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("لطفا تمام فیلد ها را وارد کنید!", ShadowToast.getTextOfLatestToast());
        // One frame lets any request that had been sent reach the server; the server still has no
        // profile.
        AppRun.frame();
        assertNull(api.checkToken(token).execute().body().getProfile());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void profileRefusedByTheServerShowsItsError() throws Exception {
        ProfileActivity profile = profileScreen(api.checkToken(AppRun.signIn(MOBILE)).execute().body());
        // A token the server does not know, so the request passes the local checks and fails at
        // the server with its unknownToken error, which the toast must show.
        AppClass.setApiToken("no-such-token");
        ((EditText) profile.findViewById(R.id.profile_fl_name)).setText("علی");
        ((Spinner) profile.findViewById(R.id.profile_province)).setSelection(3);
        AppRun.frame();
        ((Spinner) profile.findViewById(R.id.profile_city)).setSelection(1);
        profile.onProfileUpdateClick(null);
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("توکن نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        // The profile-filled flag stays false when the server refuses.
        assertFalse(AppClass.getProfileFilled());
    }

    private static void seconds(int count) {
        for (int i = 0; i < count; i++) {
            // Advances the main looper clock by one second per step and runs the tasks due in it,
            // so seconds(30) moves the countdown on by 30 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private SubmitCodeActivity codeScreen() throws Exception {
        // Stands in for the phone screen: it stores the number and asks the server for a code
        // directly, so codeSentTo(MOBILE) is set before the code screen opens.
        AppClass.setMobileNumber(MOBILE);
        api.verify(MOBILE).execute();
        return Robolectric.setupActivity(SubmitCodeActivity.class);
    }

    // the provinces come from SplashActivity, as in the app
    private ProfileActivity profileScreen(UserModel user) {
        // The splash is only launched so that it loads the province list, as in the app; the
        // screen it then starts is taken from the shadow and dropped.
        shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        // The list is filled asynchronously, so the profile screen waits for it before it opens.
        AppRun.waitFor(() -> !MainActivity.provinceList.isEmpty());
        // The user extra is passed as the code screen passes it after sign-in.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("user", user)).setup().get();
        // A selected city means that province and city spinners have been filled, so tests can set
        // them at once.
        AppRun.waitFor(() -> ((Spinner) profile.findViewById(R.id.profile_city)).getSelectedItem() != null);
        return profile;
    }

    // an incoming SMS as the phone hands it on: a GSM deliver PDU holding the text in UCS-2
    private static Intent smsIntent(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes for each character, the UCS-2 form the header declares.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        byte[] head = {0x00, 0x04, 0x04, (byte) 0x81, 0x03, 0x70, 0x00, 0x08,
                0x62, 0x21, 0x01, 0x21, 0x00, 0x00, 0x00, (byte) text.length};
        pdu.write(head, 0, head.length);
        pdu.write(text, 0, text.length);
        // The SMS_RECEIVED broadcast carries its PDUs as an Object array under "pdus", with "3gpp"
        // naming their format.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }
}
