package com.galtetix.SPower;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
