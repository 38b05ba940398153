/*
 * Runs a background check each time it is started with a non-null intent. checkForUpdates
 * configures an a_2 object with prompt texts, several option values and the app icon. It then
 * creates a separate checker, registers a callback on it and calls a() on it. The callback only
 * writes to the log: either a fixed error message, or each field of the result plus the Boolean
 * flag.
 */
package com.evvira.rnf.avatxt.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evvira.rnf.avatxt.R;
import com.github.a.a.a.b_2;
import com.github.a.a.a.d_2;
import com.github.a.a.a_2;

public class AppUpdateService extends IntentService {

    public AppUpdateService() {
        super("AppUpdateService");
    }

    /**
     * The configured object and the checker are separate instances; results reach only the
     * callback, which logs and changes no state.
     */
    private void checkForUpdates() {
        final a_2 appUpdater = new a_2(this);
        appUpdater.a();
        appUpdater.a(b_2.DIALOG)
                .a(b_2.NOTIFICATION)
                .a(d_2.GOOGLE_PLAY)
                .a("Update available")
                .b("Check out the latest version of AVATXT!")
                .c("Update not available")
                .d("No update available. Check for updates later.")
                .e("Update now?")
                .f("Maybe later")
                .g("Don't Show Again")
                .a(R.mipmap.ic_app_icon);

        com.github.a.a.b_2 updateChecker = new com.github.a.a.b_2(this);

        updateChecker.a(new com.github.a.a.b_2.b_3() {

            @Override
            public void a(com.github.a.a.a.a_2 error) {
                Log.e("AppUpdater Error", "Something went wrong");

            }

            // All five values are logged at error level, so they appear even under a filter that
            // hides lower levels.
            @Override
            public void a(com.github.a.a.b.b_2 update, Boolean isUpdateAvailable) {
                Log.e("AU<>Latest Version", update.a());
                Log.e("AU<>Latest Version Code", String.valueOf(update.b()));
                Log.e("AU<>Release notes", update.c());
                Log.e("AU<>URL", String.valueOf(update.d()));
                Log.e("AU<>update available?", Boolean.toString(isUpdateAvailable));
            }
        }).a();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips the check entirely.
        if (intent != null) {
            checkForUpdates();
        }
    }
}
