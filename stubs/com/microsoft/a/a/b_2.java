// Stand-in for the cloud translator client library, whose obfuscated names the app calls; an empty type the app only declares fields of.
package com.microsoft.a.a;

public final class b_2 {
}
