package com.evvira.rnf.avatxt.googlespeech;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Singleton that loads the google.speech.properties file from the assets folder.
 */
public class GoogleSpeechConfig {

    /**
     * The singleton instance
     */
    private static GoogleSpeechConfig instance;
    /**
     * The properties object for storing keys
     */
    private Properties properties = new Properties();
    /**
     * The application context
     */
    private Context context;
    /**
     * The shared preferences
     */
    private SharedPreferences sharedPreferences;

    /**
     * Hidden constructor
     *
     * @param context the application context
     */
    private GoogleSpeechConfig(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Loading runs on a separate thread, so properties can still be empty right after the
        // constructor returns.
        loadPropertiesAsync();
    }

    /**
     * Returns the GoogleSpeechConfig singleton instance
     *
     * @param context the application context
     * @return the google speech instance
     */
    public static synchronized GoogleSpeechConfig getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the same instance whatever
        // context they pass.
        if(instance == null) {
            instance = new GoogleSpeechConfig(context);
        }
        return instance;
    }

    /**
     * Asynchronously loads the properties
     */
    private void loadPropertiesAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    loadProperties();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the properties keep whatever was loaded before the error, and no
                    // retry happens.
                    System.out.println("Exception reading file");
                }
            }
        };
        thread.start();
    }

    /**
     * Loads the google.speech.properties file from the assets folder
     * @throws IOException thrown when there is a problem opening the properties file
     */
    private void loadProperties() throws IOException {
        // The load holds the properties lock, so code that locks on the same object waits until
        // the load has finished.
        synchronized (properties) {
            try (InputStream inputStream = context.getAssets().open("google.speech.properties")) {
                properties.load(inputStream);
            }
        }
    }

}
