/*
 * Sends a problem report by text message instead of over the network. The user types a
 * description; on submit, the dialog sends the current category id from AppClass, the device
 * location and the text as one multipart SMS, then closes. The location comes from the constructor
 * argument. If that is null, the network provider's last known fix is used, looked up once when
 * the views are built and again on each submit while still missing.
 */
package net.seltetor.shahrdary.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.R;

public class SendWithSMSDialog extends Dialog {

    private Context context;
    private LocationManager lm;
    private Location myLocation;

    public SendWithSMSDialog(@NonNull Context context, Location location) {
        super(context);
        this.myLocation = location;
        this.context = context;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_with_sms_dialog_layout);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        initViews();
        this.show();
        // Called after show() and still takes effect: back presses and outside taps will not close
        // the dialog.
        setCancelable(false);
    }

    @SuppressLint("MissingPermission")
    private void initViews() {
        final EditText description = findViewById(R.id.Send_with_sms_description);
        ImageView close = findViewById(R.id.Send_with_sms_close);
        Button cancel = findViewById(R.id.Send_with_sms_cancel);
        Button submit = findViewById(R.id.Send_with_sms_submit);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendWithSMSDialog.this.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also resets the shared category id to 0, whereas close only dismisses.
                AppClass.setCategoryId(0);
                SendWithSMSDialog.this.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty description makes submit do nothing and shows no message.
                if (description.getText().toString().length() > 0) {
                    if (myLocation == null)
                        myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // With no fix available, the dialog stays open and shows a toast, so the user
                    // can submit again later.
                    if (myLocation == null)
                        Toast.makeText(context, "در حال دریافت مکان شما .. لطفا چند ثانیه دیگر امتحان کنید.", Toast.LENGTH_SHORT).show();
                    else
                        SMS(description.getText().toString(), String.valueOf(myLocation.getLatitude()), String.valueOf(myLocation.getLongitude()));
                }
            }
        });

        // Looked up early so that a fix is often ready by the time the user submits. The lint
        // suppression on this method covers this lookup and the one in the submit listener.
        if (myLocation == null) {
            myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    // Message format: "<category>_\n<lat>,<lng>_<description>"
    private void SMS(String description, String lat, String lng) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits long text into SMS-sized parts. With null sent and delivery
            // intents nothing reports back, so the dialog closes as soon as the send call returns.
            // For example, category 4 at 35.7, 51.4 with the text "pothole" gives
            // "4_\n35.7,51.4_pothole".
            smsManager.sendMultipartTextMessage("30001234567890", null, smsManager.divideMessage(AppClass.getCategoryId() + "_\n" + lat + "," + lng + "_" + description), null, null);
            SendWithSMSDialog.this.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a missing SMS permission, keeps the dialog open and shows an
            // error toast.
            Toast.makeText(context, "ارسال پیامک با خطا مواجه شد!", Toast.LENGTH_SHORT).show();
        }
    }

}
