/*
 * The operations every mechanism's name element offers: comparison, export, string form and type,
 * mechanism, provider and anonymity.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name element of one mechanism.
 */
public interface GSSNameSpi {

    Provider getProvider();

    boolean equals(GSSNameSpi another) throws GSSException;

    byte[] export() throws GSSException;

    Oid getMechanism();

    String toString();

    Oid getStringNameType();

    boolean isAnonymousName();
}
