/*
 * Reads one system property as a PrivilegedAction, so the debug setting can be read with
 * privileges.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Returns the debug configuration: the system property
 * com.ibm.security.krb5.Krb5Debug, or null.
 */
class DebugConfigAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
