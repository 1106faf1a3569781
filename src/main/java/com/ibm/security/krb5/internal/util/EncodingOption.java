/*
 * Reads the property on every call; Boolean.getBoolean is true only for the text "true", in any
 * case.
 */
package com.ibm.security.krb5.internal.util;

/**
 * Whether names are encoded in the alternate encoding: the system property
 * com.ibm.security.krb5.encodingOption set to true.
 */
public class EncodingOption {

    public static boolean isEnabled() {
        return Boolean.getBoolean("com.ibm.security.krb5.encodingOption");
    }
}
