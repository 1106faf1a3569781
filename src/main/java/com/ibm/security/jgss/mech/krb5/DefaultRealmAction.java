/*
 * Reads one system property as a PrivilegedAction, so callers can perform the read with
 * privileges.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Returns the realm that the system property java.security.krb5.realm
 * sets, or null.
 */
class DefaultRealmAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("java.security.krb5.realm");
    }
}
