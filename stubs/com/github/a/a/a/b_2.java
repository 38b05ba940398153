// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a.a;

/** How an available update would be shown. */
public enum b_2 {
    DIALOG, NOTIFICATION
}
