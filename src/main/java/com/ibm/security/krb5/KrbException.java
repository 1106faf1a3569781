/*
 * Pairs a Kerberos return code with a message. Every constructor ends in the (int, String,
 * Object[]) one, which formats the message through I18NException.format.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;

/**
 * A Kerberos error: its return code and message text.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(int code) {
        // A null message with null arguments leaves getMessage returning null.
        this(code, null, null);
    }

    public KrbException(int code, String message, boolean isText) {
        // Passes null arguments, so the message text is used as written.
        this(code, message, null);
    }

    public KrbException(int code, String message, Object[] args) {
        super(I18NException.format(message, args));
        returnCode = code;
    }

    public KrbException(String className, String message, Object[] args) {
        // Stores code 0, the value returnCode reports as none.
        this(0, message, args);
    }

    public KrbException(String className, String message, boolean isText) {
        this(0, message, null);
    }

    /**
     * @return the Kerberos error code, 0 when there is none.
     */
    public int returnCode() {
        return returnCode;
    }
}
