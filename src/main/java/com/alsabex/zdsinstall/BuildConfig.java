package com.alsabex.zdsinstall;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
