// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a;

import android.content.Context;
import android.util.Log;

/**
 * Update checker with display settings. Starting it runs the check; since the installed version
 * is always the latest, there is never an update to show and the outcome is only logged.
 */
public final class a_2 {

    private static final String TAG = "AppUpdater";

    private final Context context;
    private com.github.a.a.a.b_2 display = com.github.a.a.a.b_2.DIALOG;
    private com.github.a.a.a.d_2 updateFrom = com.github.a.a.a.d_2.GOOGLE_PLAY;
    /**
     * The titles, texts, buttons and icon are only stored; a() never reads them, so nothing is
     * ever shown, where the library would display an available update.
     */
    private String titleUpdateAvailable;
    private String contentUpdateAvailable;
    private String titleNoUpdate;
    private String contentNoUpdate;
    private String buttonUpdate;
    private String buttonDismiss;
    private String buttonDoNotShowAgain;
    private int icon;

    public a_2(Context context) {
        this.context = context;
    }

    public a_2 a(com.github.a.a.a.b_2 display) {
        this.display = display;
        return this;
    }

    public a_2 a(com.github.a.a.a.d_2 updateFrom) {
        this.updateFrom = updateFrom;
        return this;
    }

    public a_2 a(String titleUpdateAvailable) {
        this.titleUpdateAvailable = titleUpdateAvailable;
        return this;
    }

    public a_2 b(String contentUpdateAvailable) {
        this.contentUpdateAvailable = contentUpdateAvailable;
        return this;
    }

    public a_2 c(String titleNoUpdate) {
        this.titleNoUpdate = titleNoUpdate;
        return this;
    }

    public a_2 d(String contentNoUpdate) {
        this.contentNoUpdate = contentNoUpdate;
        return this;
    }

    public a_2 e(String buttonUpdate) {
        this.buttonUpdate = buttonUpdate;
        return this;
    }

    public a_2 f(String buttonDismiss) {
        this.buttonDismiss = buttonDismiss;
        return this;
    }

    public a_2 g(String buttonDoNotShowAgain) {
        this.buttonDoNotShowAgain = buttonDoNotShowAgain;
        return this;
    }

    public a_2 a(int icon) {
        this.icon = icon;
        return this;
    }

    /** Starts the check and logs its outcome. */
    public void a() {
        new b_2(context).a(new b_2.b_3() {
            @Override
            public void a(com.github.a.a.a.a_2 error) {
                Log.w(TAG, "Update check failed: " + error);
            }

            @Override
            public void a(com.github.a.a.b.b_2 update, Boolean isUpdateAvailable) {
                Log.i(TAG, "Latest version " + update.a() + " (" + update.b() + "), update available: "
                        + isUpdateAvailable + ", from " + updateFrom + ", display " + display);
            }
        }).a();
    }
}
