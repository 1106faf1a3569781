/*
 * Holds the request fields in final references set once by the constructor. Each getter returns
 * the stored object itself, so the address list and options can still be changed through them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.util.List;

/**
 * The body of a KDC request: the names, options, addresses and times
 * asked for.
 */
public class KDCReqBody {

    private final PrincipalName client;
    private final PrincipalName server;
    /**
     * Held as a string of its own, apart from any realm the client or server names carry.
     */
    private final String realm;
    private final List<InetAddress> addresses;
    private final KDCOptions options;
    private final KerberosTime from;
    /**
     * from, till and rtime are what getStartTime, getEndTime and getRenewableTillTime return.
     */
    private final KerberosTime till;
    private final KerberosTime rtime;

    public KDCReqBody(PrincipalName client, PrincipalName server, String realm,
                      List<InetAddress> addresses, KDCOptions options,
                      KerberosTime from, KerberosTime till, KerberosTime rtime) {
        this.client = client;
        this.server = server;
        this.realm = realm;
        this.addresses = addresses;
        this.options = options;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public String getRealm() {
        return realm;
    }

    public List<InetAddress> getAddresses() {
        return addresses;
    }

    /**
     * Test options with get(KDCOptions.RENEWABLE) and the like.
     */
    public KDCOptions getOptions() {
        return options;
    }

    public KerberosTime getStartTime() {
        return from;
    }

    public KerberosTime getEndTime() {
        return till;
    }

    public KerberosTime getRenewableTillTime() {
        return rtime;
    }
}
