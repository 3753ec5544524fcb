/*
 * Passes the text of an SMS Retriever broadcast to the single listener that was last bound.
 * onReceive does nothing for other actions, for a missing message, or when no listener is bound.
 */
package ir.selnerio.golestanapp.kabootar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * Receives the verification SMS that SmsRetriever delivers and hands its text to the listener
 * Utils.readVerifySMS bound.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void messageRecieved(String message);
    }

    public interface VerficicationCallback {
        void verify(String code);
    }

    /**
     * The field is static so that any receiver instance the system creates sees it. Binding again
     * replaces the previous listener.
     */
    private static SmsListener mListener;

    public static void bindListener(SmsListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        // The listener is read once into a local, so the null check and the call use the same
        // listener even if bindListener runs in between.
        SmsListener listener = mListener;
        if (message != null && listener != null)
            listener.messageRecieved(message);
    }
}
