package com.ixsalix.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
