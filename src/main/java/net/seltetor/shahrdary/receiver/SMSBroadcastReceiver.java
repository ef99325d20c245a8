/*
 * Pulls a verification code out of incoming SMS and passes it to a listener set through the
 * chainable setListener.
 */
package net.seltetor.shahrdary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.seltetor.shahrdary.Interfaces.onSMSReceived;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * The word boundaries stop the five digits from being part of a longer number: "code 12345"
     * matches, but "123456" does not.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{5}\\b");

    private onSMSReceived mListener;

    public SMSBroadcastReceiver setListener(onSMSReceived listener) {
        mListener = listener;
        return this;
    }

    // hands the 5-digit verification code of an incoming SMS to the listener
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each part of a multi-part SMS arrives as its own message, so a code split across two
        // parts would not match.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher code = CODE.matcher(message.getMessageBody());
            // Without a listener the code is dropped. With one, only the first message that holds
            // a code is reported.
            if (code.find() && mListener != null) {
                mListener.onSMSReceived(code.group());
                return;
            }
        }
    }
}
