// Stand-in for the unchecked exception of a com.google library, whose obfuscated name the app catches.
package com.google.f;

/** Unchecked exception, e.g. for malformed data. */
public class b_2 extends RuntimeException {

    public b_2(String message) {
        super(message);
    }
}
