/*
 * Reads the property on each call; Boolean.getBoolean is true only when it equals "true", ignoring
 * case.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Whether key usage strings are encoded in the alternate encoding: the
 * system property com.ibm.security.krb5.alternateEncoding set to true.
 */
public class PlatformEncoding {

    public static boolean useAlternateEncoding() {
        return Boolean.getBoolean("com.ibm.security.krb5.alternateEncoding");
    }
}
