/*
 * Options are BitSet bits indexed by these constants; for example, set(RENEWABLE) turns on bit 8.
 * Bits without a constant here can still be set.
 */
package com.ibm.security.krb5;

import java.util.BitSet;

/**
 * The options of a KDC request, with the bit numbers of RFC 4120.
 */
public class KDCOptions extends BitSet {

    private static final long serialVersionUID = 1L;

    public static final int FORWARDABLE = 1;
    public static final int FORWARDED = 2;
    public static final int PROXIABLE = 3;
    public static final int PROXY = 4;
    public static final int ALLOW_POSTDATE = 5;
    public static final int RENEWABLE = 8;
    public static final int RENEWABLE_OK = 27;
}
