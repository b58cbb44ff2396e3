package com.evvetia.library.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Register for "android.provider.Telephony.SMS_RECEIVED". Each SMS is passed on as one text, its
 * parts joined, with the sender's address.
 */
public class SMSReceiver extends BroadcastReceiver {
    private SMSCallback mCallback;

    public SMSReceiver(SMSCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus == null || pdus.length == 0) {
            return;
        }
        String format = intent.getStringExtra("format");
        StringBuilder message = new StringBuilder();
        String sender = null;
        for (Object pdu : pdus) {
            // The "format" extra exists from API 19 on; before it, the phone type decides.
            SmsMessage sms = format == null ? SmsMessage.createFromPdu((byte[]) pdu) : SmsMessage.createFromPdu((byte[]) pdu, format);
            message.append(sms.getMessageBody());
            sender = sms.getOriginatingAddress();
        }
        mCallback.onReceived(message.toString(), sender);
    }

    public interface SMSCallback {
        void onReceived(String message, String sender);
    }
}
