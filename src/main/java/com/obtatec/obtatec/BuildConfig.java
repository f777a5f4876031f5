package com.obtatec.obtatec;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
