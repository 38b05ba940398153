/*
 * Keeps one process-wide settings object that pairs the default shared preferences with a language
 * table read from the language.properties asset. The chosen speech and translation language names
 * live in preferences, and the code getters map those names through the table. A background thread
 * fills the table when the object is first built, and the code getters wait for that thread first.
 */
package com.evvira.rnf.avatxt.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class AppSettings {
    /**
     * Built lazily by getInstance; only the context passed on the first call is ever kept.
     */
    private static AppSettings instance = null;
    private Properties languages = new Properties();
    private Context context;
    private SharedPreferences prefs;
    private Thread loader;
    private AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loadLanguages();
    }
    /**
     * Synchronized so two threads calling at once still build one instance and start one loader
     * thread.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }
    /**
     * Loads on a background thread; code lookups wait until loading ends. A read failure leaves
     * the table empty.
     */
    private void loadLanguages() {
        loader = new Thread() {
            public void run() {
                try {
                    readLanguageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("Exception reading file");
                }
            }

        };
        loader.start();
    }

    /**
     * A code lookup right after the first getInstance, as in a receiver that starts the process,
     * waits for the table.
     */
    private void awaitLanguages() {
        try {
            loader.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the lookup goes on without waiting further,
            // against whatever the table holds at that moment.
            Thread.currentThread().interrupt();
        }
    }
    private void readLanguageFile() throws IOException {

        // The same lock as getLanguageNames, so the names are not listed while the file loads.
        synchronized (this) {
            AssetManager assetManager = context.getAssets();
            InputStream languageFileStream = assetManager.open("language.properties");
            try {
                // Each key=value line adds one entry: the key is a language name as stored in the
                // preferences, and the value is the code that the getters return.
                languages.load(languageFileStream);
            } finally {
                languageFileStream.close();
            }

        }
    }

    /**
     * Lists the table's keys in hash table order, not file order, in a new list on each call.
     */
    public synchronized ArrayList<String> getLanguageNames() {
        ArrayList<String> languageNames = new ArrayList<String>();
        Iterator it = languages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            languageNames.add((String)entry.getKey());
        }
        return languageNames;
    }

    public void setLanguage(String languageName) {
        // commit writes the preference to storage before returning; its success result is ignored.
        prefs.edit().putString("com.evvira.rnf.avatxt.LANGUAGE", languageName).commit();
    }

    public String getLanguage() {
        return prefs.getString("com.evvira.rnf.avatxt.LANGUAGE", "English(US)");
    }

    // message text translation to this language
    public void setTranslationLanguage(String languageName) {
        prefs.edit().putString("com.evvira.rnf.avatxt.TRLANGUAGE", languageName).commit();
    }
    public String getTranslationLanguage() {
        return prefs.getString("com.evvira.rnf.avatxt.TRLANGUAGE", "English(US)");
    }
    /**
     * Maps the stored name through the table; null when the name has no entry, for example when
     * the asset failed to load.
     */
    public String getLanguageCode() {
        awaitLanguages();
        return languages.getProperty(getLanguage());
    }

    public String getTranslationLanguageCode() {
        awaitLanguages();
        return languages.getProperty(getTranslationLanguage());
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

}
