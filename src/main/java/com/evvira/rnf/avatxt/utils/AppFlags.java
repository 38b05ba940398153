/*
 * Holds one global mutable flag, false until some code sets it.
 */
package com.evvira.rnf.avatxt.utils;

public class AppFlags {
    public static boolean enabled = false;
}
