package com.dradavex.miraplace;

/** What the Android build would generate: the build type's DEBUG flag. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
