/*
 * Keeps the caller's byte array itself, not a copy, so destroy zeroes that same array for everyone
 * holding it.
 */
package com.ibm.security.krb5;

import java.util.Arrays;

/**
 * A Kerberos key: its encryption type and its bytes.
 */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;

    public EncryptionKey(int keyType, byte[] keyValue) {
        this.keyType = keyType;
        this.keyValue = keyValue;
    }

    /**
     * Zeroes the key bytes.
     */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
