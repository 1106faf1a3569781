/*
 * Wraps a millisecond count. Equality and hash follow that value, greaterThan is strict, and
 * inClockSkew reads the system clock on every call.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, in milliseconds since the epoch; 0 means none.
 */
public class KerberosTime {

    /** The largest clock skew allowed, 5 minutes. */
    private static final long CLOCK_SKEW = 5 * 60 * 1000L;

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public boolean isZero() {
        return millis == 0;
    }

    /**
     * @return true if this time is within the clock skew of now.
     */
    public boolean inClockSkew() {
        // Inclusive: a time exactly 300000 ms from now still counts as within the skew.
        return Math.abs(millis - System.currentTimeMillis()) <= CLOCK_SKEW;
    }

    public boolean greaterThan(KerberosTime time) {
        // Equal times give false.
        return millis > time.millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KerberosTime && ((KerberosTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
