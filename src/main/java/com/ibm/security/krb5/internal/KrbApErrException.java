/*
 * Adds only its type to KrbException, so callers can catch application errors apart. Both
 * constructors pass straight to the parent.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error, such as an integrity check that failed.
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String message, Object[] args) {
        super(code, message, args);
    }
}
