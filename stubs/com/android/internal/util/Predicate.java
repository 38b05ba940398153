// Stand-in for the hidden platform interface com.android.internal.util.Predicate: Fresco 1.3.0 implements
// it, but the android-all 15 jar that Robolectric runs lacks it (NoClassDefFoundError at Fresco.initialize
// otherwise).
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
