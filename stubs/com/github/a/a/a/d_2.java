// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a.a;

/** Where the latest version would be looked up. */
public enum d_2 {
    GOOGLE_PLAY
}
