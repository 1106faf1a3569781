/*
 * Builds Oid constants from dotted strings, turning the checked GSSException into
 * IllegalStateException so oid() can be used in static initializers.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Name types shared by the GSS-API mechanisms.
 */
public class GSSNameImpl {

    /** The host-based service name type of RFC 2743, 1.3.6.1.5.6.2. */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    /**
     * Creates an Oid from its dotted form, which is known to be valid.
     */
    public static Oid oid(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }
}
