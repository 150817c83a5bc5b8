package com.ralrilia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
