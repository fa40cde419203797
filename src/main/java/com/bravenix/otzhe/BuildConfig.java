package com.bravenix.otzhe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
