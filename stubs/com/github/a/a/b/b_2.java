// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a.b;

import java.net.URL;

/** The result of an update check: latest version, version code, release notes and download URL. */
public final class b_2 {

    private final String latestVersion;
    private final Integer latestVersionCode;
    private final String releaseNotes;
    private final URL urlToDownload;

    public b_2(String latestVersion, Integer latestVersionCode, String releaseNotes, URL urlToDownload) {
        this.latestVersion = latestVersion;
        this.latestVersionCode = latestVersionCode;
        this.releaseNotes = releaseNotes;
        this.urlToDownload = urlToDownload;
    }

    public String a() {
        return latestVersion;
    }

    public Integer b() {
        return latestVersionCode;
    }

    public String c() {
        return releaseNotes;
    }

    public URL d() {
        return urlToDownload;
    }
}
