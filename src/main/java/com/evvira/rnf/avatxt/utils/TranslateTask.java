/*
 * Runs one Translator request off the main thread, after a one-second pause, and hands the result
 * to the onTranslated hook on the main thread. The result may be null. Callers either override the
 * hook or block on get.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.evvira.rnf.avatxt.R;

public class TranslateTask extends AsyncTask {
    private String apiKey = null;
    Translator translator;

    // input text
    private String text = null;
    private String languageCode = null;
    private Context context;
    public TranslateTask(Context con, String input, String langCode) {
        text = input;
        languageCode = langCode;
        context = con;
        apiKey = context.getResources().getString(R.string.translate_api_key);
    }

    protected void onTranslated(String textToSpeak) {
    }
    protected String translateInBackground(String... params) {
        try {
            translator = new Translator(context, text, languageCode);
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return translator.requestTranslation();
    }

    @Override
    protected void onPreExecute() {
    }


    /**
     * Callers must pass a String[], as new String[0] does. The values are ignored, since the text
     * and target come from the constructor.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return translateInBackground((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        onTranslated((String) o);
    }
}
