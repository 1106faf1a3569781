/*
 * Pairs the client name with the decrypted part, both held by reference in public, mutable fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

/**
 * A reply of the KDC, held in memory: the client name and the decrypted
 * part.
 */
public class KDCRep {

    public PrincipalName cname;
    public EncKDCRepPart encKDCRepPart;

    public KDCRep(PrincipalName cname, EncKDCRepPart encKDCRepPart) {
        this.cname = cname;
        this.encKDCRepPart = encKDCRepPart;
    }
}
