// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks for an update and reports to a listener. No update server is reachable, so the
 * installed version is reported as the latest and no update is ever available.
 */
public final class b_2 {

    /** Receives the outcome of {@link b_2#a()}. */
    public interface b_3 {
        void a(com.github.a.a.a.a_2 error);

        void a(com.github.a.a.b.b_2 update, Boolean isUpdateAvailable);
    }

    private final Context context;
    private b_3 listener;

    public b_2(Context context) {
        this.context = context;
    }

    public b_2 a(b_3 listener) {
        this.listener = listener;
        return this;
    }

    /** Runs the check on the calling thread and calls the listener, if any. */
    public void a() {
        // The check completes before this method returns and the listener runs on the caller's
        // thread, unlike the library, which looks up the latest version in a background task and
        // calls the listener later.
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            info = null;
        }
        if (info == null) {
            if (listener != null) {
                listener.a(com.github.a.a.a.a_2.PACKAGE_INFO_NOT_AVAILABLE);
            }
            return;
        }
        String version = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
        URL url;
        try {
            url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
        } catch (MalformedURLException e) {
            url = null;
        }
        com.github.a.a.b.b_2 update = new com.github.a.a.b.b_2(version, info.versionCode, "", url);
        if (listener != null) {
            listener.a(update, Boolean.FALSE);
        }
    }
}
