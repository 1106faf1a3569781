/*
 * Every thrower funnels its text through format, then throws GSSException,
 * IllegalArgumentException or UnsupportedOperationException. The overloads without arguments pass
 * null, so their text stays unformatted.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is a message formatted with its arguments.
 */
public class I18NException {

    public static void throwGSSException(int major, int minor, String msg)
        throws GSSException {
        throwGSSException(major, minor, msg, null);
    }

    public static void throwGSSException(int major, int minor, String msg,
                                         Object[] args) throws GSSException {
        throw new GSSException(major, minor, format(msg, args));
    }

    public static void throwIllegalArgumentException(String msg) {
        throwIllegalArgumentException(msg, null);
    }

    public static void throwIllegalArgumentException(String msg, Object[] args) {
        throw new IllegalArgumentException(format(msg, args));
    }

    public static void throwUnsupportedOperationException(String msg) {
        // The message is never passed through format.
        throw new UnsupportedOperationException(msg);
    }

    /**
     * Formats a message with its arguments; a message without
     * arguments is returned as it is.
     */
    public static String format(String msg, Object[] args) {
        // With arguments, MessageFormat rules apply, so a literal single quote must be written
        // twice and braces mark arguments, e.g. {0}. Without arguments the text comes back
        // unchanged, quotes included.
        return args == null ? msg : MessageFormat.format(msg, args);
    }
}
