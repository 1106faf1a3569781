/*
 * Works in place on the 8 bytes from offset, which must lie inside the array. Example: 0x00
 * becomes 0x01 and 0x03 becomes 0x02.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the low bit of each byte of a DES key so that the byte has odd parity.
 */
public final class DesKeyParity {

    public static void fixParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
