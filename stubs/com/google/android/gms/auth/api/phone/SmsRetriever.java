// Stand-in for Google Play services' SmsRetriever (play-services-auth-api-phone): the real one
// asks the Play services app on the device to watch incoming SMS. Not the real library: starting
// the retriever always succeeds, and the SMS itself arrives later as a broadcast with action
// SMS_RETRIEVED_ACTION and the text in EXTRA_SMS_MESSAGE, sent by whoever plays the SMS side.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static Client getClient(Context context) {
        return new Client();
    }

    /** Stands for SmsRetrieverClient. */
    public static class Client {
        public Task<Void> startSmsRetriever() {
            return new Task<Void>(null);
        }
    }
}
