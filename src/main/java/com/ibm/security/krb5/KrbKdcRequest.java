/*
 * Stores the request bytes, uncopied, in the request field inherited from KrbKdcClient and exposes
 * the inherited response field.
 */
package com.ibm.security.krb5;

/**
 * Sends an encoded Kerberos message to a KDC and keeps its reply.
 */
public class KrbKdcRequest extends KrbKdcClient {

    /**
     * @param request the encoded message to send.
     */
    public KrbKdcRequest(byte[] request) {
        this.request = request;
    }

    /**
     * @return the KDC's reply, null before one was received.
     */
    public byte[] getResponse() {
        return response;
    }
}
