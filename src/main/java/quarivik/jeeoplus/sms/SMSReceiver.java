/*
 * Turns an SMS broadcast into one callback per sender. onReceive checks that a listener is set and
 * that the action matches. getMessages takes the SmsMessage array from the intent: through the
 * platform helper on KitKat and later, and from the raw "pdus" extra before that. The message
 * bodies are appended per originating address, and then the listener is called once per address.
 * The listener is held in a static field, so every receiver instance shares it, and it stays set
 * until setListener(null).
 */
package quarivik.jeeoplus.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives SMS_RECEIVED (declared in the manifest) and hands each sender's text to the listener
 * set by the verification screen. The parts of a multi-part message are joined in order. With no
 * listener set, messages are ignored.
 */
public class SMSReceiver extends BroadcastReceiver {

    public interface onSMSReceivedListener {
        void onSMSReceived(String senderPhoneNumber, String smsText);
    }

    private static onSMSReceivedListener mListener;

    /**
     * null removes the listener.
     */
    public static void setListener(onSMSReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so the null check and the calls below use the same listener even
        // if setListener runs in the meantime.
        onSMSReceivedListener listener = mListener;
        if (listener == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        SmsMessage[] messages = getMessages(intent);
        if (messages == null) {
            return;
        }

        // LinkedHashMap keeps senders in the order they first appear, so callbacks follow the
        // order of the parts; a null address is a key of its own.
        Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
        for (SmsMessage message : messages) {
            if (message == null) {
                continue;
            }
            String sender = message.getOriginatingAddress();
            StringBuilder text = texts.get(sender);
            if (text == null) {
                text = new StringBuilder();
                texts.put(sender, text);
            }
            // A part with no body adds no text but still registers its sender, so the listener can
            // receive an empty string.
            if (message.getMessageBody() != null) {
                text.append(message.getMessageBody());
            }
        }

        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            listener.onSMSReceived(entry.getKey(), entry.getValue().toString());
        }
    }

    private static SmsMessage[] getMessages(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Telephony.Sms.Intents.getMessagesFromIntent(intent);
        }

        Bundle extras = intent.getExtras();
        // Before KitKat the parts arrive as the "pdus" extra, one byte array per part; a missing
        // bundle or extra returns null, which onReceive treats as nothing to deliver.
        Object[] pdus = (extras == null) ? null : (Object[]) extras.get("pdus");
        if (pdus == null) {
            return null;
        }
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        return messages;
    }
}
