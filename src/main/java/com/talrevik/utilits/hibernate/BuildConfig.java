package com.talrevik.utilits.hibernate;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
