/*
 * Exposes the package's custom message permission name as a constant.
 */
package com.zallevia.dldq;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zallevia.dldq.permission.JPUSH_MESSAGE";
    }
}
