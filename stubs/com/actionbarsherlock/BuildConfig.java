/*
 * Stand-in for the BuildConfig that ActionBarSherlock's own Android build generates; the apklib
 * ships sources only.
 */
package com.actionbarsherlock;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
