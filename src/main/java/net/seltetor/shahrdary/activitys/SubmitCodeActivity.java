/*
 * Handles the second sign-in step, where the user enters a five-digit code for the mobile number
 * held in AppClass, either by typing it or by having an incoming SMS fill it in. A complete code
 * in the edit field triggers the register call, and a successful response stores the API token and
 * moves on to ProfileActivity. A two-minute countdown on the resend button decides when a new
 * verify request for the same number may be sent. The SMS receiver is registered in onCreate and
 * unregistered on the first of three events: an SMS arrives, the user changes the number, or the
 * activity is destroyed.
 */
package net.seltetor.shahrdary.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.Interfaces.onSMSReceived;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.models.UserModel;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;
import net.seltetor.shahrdary.receiver.SMSBroadcastReceiver;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitCodeActivity extends AppCompatActivity implements onSMSReceived {


    private Dialog loadingDialog;
    private ApiInterface api;
    private TextView resend_btn;
    private EditText code_ed;
    /**
     * Set to null once unregistered, and every unregister site checks for null first, so the
     * receiver is unregistered at most once; unregistering a receiver that is not registered
     * throws.
     */
    private SMSBroadcastReceiver receiver;
    /**
     * Stays false while the countdown runs; only the timer's onFinish sets it true, and a
     * successful resend sets it back to false.
     */
    private Boolean isAllowToResend = false;
    /**
     * total counts the remaining seconds from 120, total_sec drives the display during the first
     * minute and total_sec2 during the second; initCounter resets all three.
     */
    private int total = 120;
    private int total_sec = 60;
    private int total_sec2 = 60;

    @Override
    protected void attachBaseContext(Context c) {
        // Wraps the context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(c));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_code);

        loadingDialog = new SpotsDialog.Builder().setContext(this).setMessage("در حال ارسال اطلاعات").build();
        api = new RetrofitProvider().getApi();
        receiver = new SMSBroadcastReceiver().setListener(this);
        // Listens for the system SMS broadcast so the code can be filled in without typing;
        // delivery depends on the RECEIVE_SMS permission requested on the phone screen.
        registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        initViews();
        Utils.fixLayoutWithKeyboard(this, findViewById(R.id.submit_code_sc));
    }

    private void initViews() {
        resend_btn = findViewById(R.id.resend_btn);
        code_ed = findViewById(R.id.verification_code_edittext);
        code_ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // submit automatically once a full five-digit code is entered
            @Override
            public void afterTextChanged(Editable s) {
                // Fires only at exactly five characters, whether typed or set by onSMSReceived,
                // and fires again each time an edit brings the length back to five.
                if (code_ed.getText().toString().length() == 5) {
                    sendCode(code_ed.getText().toString());
                }
            }
        });
        resend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the countdown do nothing.
                if (isAllowToResend) {
                    sendCodeAgain();
                }
            }
        });
        // The countdown starts as soon as the screen opens, so the first resend is possible only
        // after two minutes.
        initCounter();
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Unregisters here because finish() leads to onDestroy, which then finds null and skips a
     * second unregister.
     */
    public void onChangeNumberClick(View view) {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        startActivity(new Intent(this, SubmitPhoneActivity.class));
        finish();
    }

    private void sendCode(String code) {

        loadingDialog.show();
        // Sends the number that SubmitPhoneActivity stored before opening this screen, together
        // with the entered code.
        api.register(AppClass.getMobileNumber(), code).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // The response body is read twice: once for the token saved in AppClass and
                    // once as the "user" extra handed to ProfileActivity.
                    AppClass.setApiToken(response.body().getApiToken());
                    Intent i =new Intent(SubmitCodeActivity.this, ProfileActivity.class);
                    i.putExtra("from",false);
                    i.putExtra("user",response.body());
                    startActivity(i);
                    finish();
                } else {
                    try {
                        // The error body is read only for logging; string() can throw, and the
                        // catch lets the toast below still show.
                        Utils.log("Error : " + response.errorBody().string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(SubmitCodeActivity.this, "مشکلی در ارسال اطلاعات به وجود آمده است!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(SubmitCodeActivity.this, "مشکل در ارتباط با سرور!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // two-minute countdown shown as mm:ss; resending is allowed when it ends
    private void initCounter() {

        // Resetting here makes a restart after a resend count from 2:00 again instead of from
        // where the previous run ended.
        total = 120;
        total_sec = 60;
        total_sec2 = 60;
        new CountDownTimer(120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Trace: on the first tick total becomes 119, total_sec 59, showing "01:59"; at
                // total 61 it shows "01:01"; on the next tick total is 60, so the second branch
                // runs and shows "00:59", then counts down from there.
                total--;
                if (total > 60) {
                    total_sec--;
                    // Pads single digits, so total_sec 5 shows "01:05".
                    if (total_sec >= 10) {
                        resend_btn.setText("01:" + total_sec);
                    } else {
                        resend_btn.setText("01:0" + total_sec);
                    }
                } else {
                    total_sec2--;
                    if (total_sec2 >= 10) {
                        resend_btn.setText("00:" + total_sec2);
                    } else {
                        resend_btn.setText("00:0" + total_sec2);
                    }
                }
            }

            @Override
            public void onFinish() {
                resend_btn.setText("ارسال مجدد کد");
                isAllowToResend = true;
            }
        }.start();
    }

    private void sendCodeAgain() {

        // This local dialog shadows the field, so the resend spinner is separate from the one
        // sendCode uses.
        Dialog loadingDialog = new SpotsDialog.Builder().setContext(this).setMessage("در حال ارسال اطلاعات").build();
        loadingDialog.show();

        // Repeats the phone screen's verify call with the stored number so the server sends a new
        // code.
        api.verify(AppClass.getMobileNumber()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismiss();
                if (!response.isSuccessful()) {
                    Toast.makeText(SubmitCodeActivity.this, "مشکلی در ارسال اطلاعات به وجود آمده است!", Toast.LENGTH_SHORT).show();
                } else {
                    // Only success restarts the countdown and locks resending; after an error
                    // response or a network failure the flag stays true, so the user can tap again
                    // right away.
                    initCounter();
                    isAllowToResend = false;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(SubmitCodeActivity.this, "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onSMSReceived(String message) {
        // Setting the text runs the TextWatcher, which submits if the message is exactly five
        // characters; the receiver is then dropped so later messages cannot overwrite the field.
        code_ed.setText(message);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
