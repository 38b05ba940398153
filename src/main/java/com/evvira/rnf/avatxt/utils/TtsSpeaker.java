/*
 * Speaks text through a speech client built lazily from the subscription key resource and kept
 * across calls on the same speaker. Each speak path takes a combined language code: the first five
 * characters go to the client and voice, and everything from index 6 on is the voice name. For
 * ab-CD-Voice the parts are ab-CD and Voice. The translate methods block the caller until a
 * TranslateTask finishes, which takes at least its one-second pause.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.Context;

import com.evvira.rnf.avatxt.R;
import com.microsoft.b.a.b_2;
import com.microsoft.b.a.d_2;

import java.util.concurrent.ExecutionException;

public class TtsSpeaker {
    public Context context;
    private b_2 speechClient;

    public TtsSpeaker(Context context) {
        this.context = context;
    }

    public void close() {
        if (speechClient != null) {
            speechClient.a();
        }
    }

    public void speak(String textToSpeak, String languageCode) {
        if (speechClient == null) {
            // The client is created once per speaker with the first call's five-character prefix;
            // later calls with another code keep that first client.
            speechClient = new b_2(context.getString(R.string.azure_subscr_key), languageCode.substring(0, 5) );
        }
        speechClient.a(b_2.a_2.AlwaysService);
        // A code shorter than six characters throws StringIndexOutOfBoundsException here.
        String voiceName = languageCode.substring(6, languageCode.length());
        d_2 voice = new d_2(languageCode.substring(0, 5), voiceName, d_2.a_2.Female, true);
        speechClient.a(voice, null);
        speechClient.a(textToSpeak, null, null);
    }
    public void speakWithCallbacks(String textToSpeak, String languageCode, Runnable success, Runnable cb) {
        if (speechClient == null) {
            speechClient = new b_2(context.getString(R.string.azure_subscr_key), languageCode.substring(0, 5) );
        }
        speechClient.a(b_2.a_2.AlwaysService);
        String voiceName = languageCode.substring(6, languageCode.length());
        d_2 voice = new d_2(languageCode.substring(0, 5), voiceName, d_2.a_2.Female, true);
        speechClient.a(voice, null);
        speechClient.a(textToSpeak, success, cb);
    }

    // returns translated text
    public String translateText(String text, String languageCode) throws InterruptedException, ExecutionException {
        // The translation target here is five characters, unlike the two-character target that the
        // SMS receiver passes.
        TranslateTask translateTask = new TranslateTask(context, text.replace("&", "and"), languageCode.substring(0, 5));

        return (String) translateTask.execute(new String[0]).get();
    }

    public void translateAndSpeak(String text, String languageCode, Runnable success, Runnable failureCB) throws InterruptedException, ExecutionException {
        TranslateTask task = new TranslateTask(context, text.replace("&", "and"), languageCode.substring(0, 5) );
        // Blocks until the task's background work ends; a failed translation arrives as null and
        // is still passed on with the callbacks.
        String translatedText = (String) task.execute(new String[0]).get();
        if (speechClient == null) {
            speechClient = new b_2(context.getString(R.string.azure_subscr_key), languageCode.substring(0, 5) );
        }
        speechClient.a(b_2.a_2.AlwaysService);
        String voiceName = languageCode.substring(6, languageCode.length());
        d_2 voice = new d_2(languageCode.substring(0, 5), voiceName, d_2.a_2.Female, true);
        speechClient.a(voice, null);
        speechClient.a(translatedText, success, failureCB);
    }


}
