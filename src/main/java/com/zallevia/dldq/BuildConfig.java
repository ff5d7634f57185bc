package com.zallevia.dldq;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
