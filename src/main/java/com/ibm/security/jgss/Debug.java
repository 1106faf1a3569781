package com.ibm.security.jgss;

import com.ibm.security.krb5.Krb5Debug;

/**
 * Debug tracing of the GSS-API layer: the same flags and output as Krb5Debug.
 */
public class Debug extends Krb5Debug {
}
