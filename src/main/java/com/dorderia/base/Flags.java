/*
 * Holds one global, mutable on/off switch that starts out disabled.
 */
package com.dorderia.base;

public final class Flags {
    public static boolean enabled = false;
}
