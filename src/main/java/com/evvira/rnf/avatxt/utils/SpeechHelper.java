/*
 * Wraps the platform TextToSpeech engine with helpers that set US English once the engine reports
 * its init status, send the user to voice-data install or TTS settings when that fails, and speak
 * text. The caller builds it with an OnInitListener and calls handleInitResult from that
 * listener's callback. The language is set only there, so that call comes before relying on
 * speakText. shutdownEngine stops speech and releases the engine, after which the object can't
 * speak again.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class SpeechHelper extends TextToSpeech {

    /**
     * @param listener The {@link OnInitListener} that will be called when the
     *                 TextToSpeech engine has initialized.
     */
    public SpeechHelper(Context context, OnInitListener listener) {
        super(context, listener);
    }

    /**
     * stop comes before shutdown so any utterance in progress or queued is cut off before the
     * engine's resources are released.
     */
    public void shutdownEngine() {
        if (this != null) {
            this.stop();
            this.shutdown();
        }
    }

    /**
     * handleInitResult handles the TTS-engine's init status: sets US English
     * or sends the user to install voice data or to the TTS settings.
     *
     * @param status
     */
    public void handleInitResult(Context context, int status) {
        // Any status other than SUCCESS, such as ERROR, takes the settings branch below.
        if (status == TextToSpeech.SUCCESS) {
            int result = this.setLanguage(Locale.US);

            // setLanguage returns an availability code, and only missing data or an unsupported
            // language triggers the install prompt; every other code counts as supported.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                Intent installIntent = new Intent();
                installIntent
                        .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                Toast.makeText(context, "Please install English(US) voice data", Toast.LENGTH_LONG).show();
                // This intent is started without FLAG_ACTIVITY_NEW_TASK, so this branch expects an
                // Activity context.
                context.startActivity(installIntent);

            } else {
                Log.e("TTS", "This Language is supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
            // From API 14 the settings screen is reached through its action string; older releases
            // get an explicit component naming the settings app's TTS activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                // NEW_TASK lets startActivity succeed even when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent dialogIntent = new Intent();
                dialogIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                dialogIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"));
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
            }
        }
    }

    /**
     * speakText speaks out the inputed text.
     *
     * */
    public void speakText(String content, String utteranceId) {
        // A null or empty id falls back to a fixed id, so the engine always receives a non-empty
        // utterance id.
        if (TextUtils.isEmpty(utteranceId)) utteranceId = "avatxtTalkbackID";

        // The params map is read only by the pre-Lollipop overload; API 21 and later pass the id
        // directly.
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        // QUEUE_FLUSH drops anything queued or speaking, so each call replaces earlier speech
        // instead of following it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            speak(content, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        else
            speak(content, TextToSpeech.QUEUE_FLUSH, params);
    }
}
