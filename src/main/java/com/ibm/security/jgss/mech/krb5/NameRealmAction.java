/*
 * Inherits run, so every instance returns the same property read as DefaultRealmAction.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * Returns the realm of a name that has none of its own: the realm that
 * the system property java.security.krb5.realm sets, or null.
 */
class NameRealmAction extends DefaultRealmAction {

    NameRealmAction(Krb5NameElement name) {
    }
}
