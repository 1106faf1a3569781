/*
 * Pairs a token ID with its body. The body array is kept as given, not copied.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * A parsed per-message token: its two-byte token ID and the bytes that
 * follow it.
 */
class MessageToken {

    final int tokenId;
    final byte[] body;

    MessageToken(int tokenId, byte[] body) {
        this.tokenId = tokenId;
        this.body = body;
    }
}
