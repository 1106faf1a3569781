/*
 * Wraps one request body, set once and returned as is.
 */
package com.ibm.security.krb5.internal;

/**
 * A request to the KDC, held in memory.
 */
public class KDCReq {

    private final KDCReqBody body;

    public KDCReq(KDCReqBody body) {
        this.body = body;
    }

    public KDCReqBody getRequestBody() {
        return body;
    }
}
