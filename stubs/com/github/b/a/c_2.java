// Stand-in for the contacts query library, whose obfuscated names the app calls; reads ContactsContract.
package com.github.b.a;

import android.content.Context;

/** Entry point: remembers the application context and hands out queries. */
public final class c_2 {

    private static Context context;

    private c_2() {
    }

    /** Initializes the library; must run before {@link #a()}. */
    public static void a(Context c) {
        Context app = c.getApplicationContext();
        context = app != null ? app : c;
    }

    /** Returns a new query over all contacts. */
    public static h a() {
        if (context == null) {
            throw new IllegalStateException("Contacts query used before c_2.a(Context)");
        }
        return new h(context);
    }
}
