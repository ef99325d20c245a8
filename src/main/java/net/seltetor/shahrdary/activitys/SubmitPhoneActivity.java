/*
 * Handles the first sign-in step: it offers to request RECEIVE_SMS, takes an 11-character mobile
 * number, and asks the server to send a verification code to it. Only a successful verify response
 * stores the number in AppClass and opens SubmitCodeActivity, which reads the number from there;
 * an error or network failure leaves the user on this screen with a toast.
 */
package net.seltetor.shahrdary.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.helper.Utils;
import net.seltetor.shahrdary.networking.ApiInterface;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitPhoneActivity extends AppCompatActivity {

    private EditText mobileText;
    private ApiInterface api;

    @Override
    protected void attachBaseContext(Context c) {
       super.attachBaseContext(ViewPumpContextWrapper.wrap(c));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_phone);

        // Asked when the screen opens so the permission can already be in place when
        // SubmitCodeActivity registers its SMS receiver; declining only closes the dialog, and the
        // code can still be typed.
        checkForSMSPermission();

        api = new RetrofitProvider().getApi();
        mobileText = findViewById(R.id.mobile_ed);
        Utils.fixLayoutWithKeyboard(this, findViewById(R.id.submit_phone_sc));
    }

    private void checkForSMSPermission() {
        // Prompts only when the permission is not yet granted; the explanation dialog comes first,
        // and the system request runs only from its positive button.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this).setMessage("برای دریافت خودکار کد تایید نیاز به دسترسی SMS می باشد. آیا این مجوز را اعطا می نمایید؟")
                    .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 215 is the request code that identifies this request in the
                            // permission result callback.
                            ActivityCompat.requestPermissions(SubmitPhoneActivity.this, new String[]{Manifest.permission.RECEIVE_SMS}, 215);
                        }
                    }).setNeutralButton("خیر", null).show();

        }
    }

    public void onSubmitPhoneNumber(View view) {

        // Only exactly 11 characters passes; a 10-character entry shows the toast and sends
        // nothing, and the characters themselves are not checked.
        if(mobileText.getText().toString().length() >0 && mobileText.getText().toString().length() == 11) {
            sendMobile(mobileText.getText().toString());
        }
        else {
            Toast.makeText(this, "لطفا اطلاعات را به درستی وارد نمایید!", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMobile(String mobile) {
        Dialog loadingDialog = new SpotsDialog.Builder().setContext(this).setMessage("در حال ارسال اطلاعات").build();
        loadingDialog.show();

        api.verify(mobile).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    // The number is stored only after the server accepts it and before
                    // SubmitCodeActivity starts, because both its register and resend calls read
                    // it from AppClass.
                    AppClass.setMobileNumber(mobile);
                    startActivity(new Intent(SubmitPhoneActivity.this, SubmitCodeActivity.class));
                    // Finishing removes this screen, so getting back to it goes through
                    // onChangeNumberClick, which starts a fresh instance.
                    finish();
                } else {
                    Toast.makeText(SubmitPhoneActivity.this, "مشکلی در ارسال اطلاعات به وجود آمده است!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(SubmitPhoneActivity.this, "مشکل در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
