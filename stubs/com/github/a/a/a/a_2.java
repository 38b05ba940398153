// Stand-in for the app update checker library, whose obfuscated names the app calls; reports the installed version from PackageManager.
package com.github.a.a.a;

/** Why an update check failed. */
public enum a_2 {
    /** The installed package's information could not be read. */
    PACKAGE_INFO_NOT_AVAILABLE
}
