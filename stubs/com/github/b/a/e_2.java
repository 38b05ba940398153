// Stand-in for the contacts query library, whose obfuscated names the app calls; an empty model class the app only names as a Set element type.
package com.github.b.a;

public final class e_2 {
}
