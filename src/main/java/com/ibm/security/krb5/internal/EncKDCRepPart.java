/*
 * A holder whose public, mutable fields the constructor fills as given. The address list, key and
 * flag set are references, so later changes made by the caller show through here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import java.net.InetAddress;
import java.util.BitSet;
import java.util.List;

/**
 * The decrypted part of a KDC reply: the server, the addresses, the
 * session key, the ticket flags (RFC 4120 bit numbers) and the times.
 */
public class EncKDCRepPart {

    public PrincipalName sname;
    public String srealm;
    public List<InetAddress> caddr;
    /**
     * The session key. EncryptionKey.destroy on it zeroes the very array any other holder sees.
     */
    public EncryptionKey key;
    /**
     * Read with get(bit) using the ticket flag numbers; the BitSet is shared, not copied.
     */
    public BitSet flags;
    public KerberosTime starttime;
    public KerberosTime endtime;
    public KerberosTime renewTill;

    public EncKDCRepPart(PrincipalName sname, String srealm,
                         List<InetAddress> caddr, EncryptionKey key,
                         BitSet flags, KerberosTime starttime,
                         KerberosTime endtime, KerberosTime renewTill) {
        this.sname = sname;
        this.srealm = srealm;
        this.caddr = caddr;
        this.key = key;
        this.flags = flags;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
    }
}
