/*
 * Builds one request and one matching KDC reply, then alters single fields to check that
 * KdcReplyVerifier.verifyReply refuses any reply that disagrees with its request by throwing
 * KrbApErrException with a return code. verify rebuilds the request from the mutable fields on
 * each call, so changes to client, server, options or times take effect. The reply flags start as
 * a clone of the request options, so clearing a reply flag leaves the request untouched. On
 * refusal, the reply key's byte array is expected to be zeroed.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.net.InetAddress;
import java.util.BitSet;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class KdcReplyVerifierTest {

    private static final long HOUR = 3600 * 1000L;
    private static final long NOW = System.currentTimeMillis();

    private PrincipalName client;
    private PrincipalName server;
    private KDCOptions options = new KDCOptions();
    private KerberosTime from = new KerberosTime(0);
    /**
     * The requested till and rtime equal the reply's endtime and renewTill, and a from of 0 lies
     * before the reply's start, so the unaltered pair passes.
     */
    private KerberosTime till = new KerberosTime(NOW + 10 * HOUR);
    private KerberosTime rtime = new KerberosTime(NOW + 20 * HOUR);
    /**
     * The tests read this same array after verifying, to see whether a failed check wiped the key.
     */
    private final byte[] keyBytes = {1, 2, 3, 4};
    private final EncKDCRepPart part;
    private final KDCRep reply;

    KdcReplyVerifierTest() throws Exception {
        client = new PrincipalName("alice@TEST.REALM", 1);
        server = new PrincipalName("krbtgt/TEST.REALM@TEST.REALM", 2);
        options.set(KDCOptions.FORWARDABLE);
        options.set(KDCOptions.RENEWABLE);
        BitSet flags = (BitSet) options.clone();
        part = new EncKDCRepPart(new PrincipalName("krbtgt/TEST.REALM@TEST.REALM"),
            "TEST.REALM", List.of(InetAddress.getLoopbackAddress()),
            new EncryptionKey(18, keyBytes), flags, new KerberosTime(NOW),
            new KerberosTime(NOW + 10 * HOUR), new KerberosTime(NOW + 20 * HOUR));
        // This client name differs from the request's only in realm, and the matching test expects
        // that to pass.
        reply = new KDCRep(new PrincipalName("alice@OTHER.CASE"), part);
    }

    private void verify() throws KrbApErrException {
        KdcReplyVerifier.verifyReply(new KDCReq(new KDCReqBody(client, server,
            "TEST.REALM", List.of(InetAddress.getLoopbackAddress()), options,
            from, till, rtime)), reply);
    }

    private static void assertRefused(int code, Consumer<KdcReplyVerifierTest> change)
        throws Exception {
        // A fresh fixture for each case means each change is checked alone, not on top of earlier
        // ones.
        KdcReplyVerifierTest test = new KdcReplyVerifierTest();
        change.accept(test);
        assertEquals(code, assertThrows(KrbApErrException.class, test::verify).returnCode());
    }

    @Test
    void matchingReplyPasses() throws KrbApErrException {
        verify();
        // A passing reply leaves the key bytes intact.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, keyBytes);
    }

    @Test
    void mismatchesAreRefused() throws Exception {
        // Every field mismatch gives 41; only a start time an hour before NOW gives 37. A
        // requested from after the reply's start, an endtime past till and a renewTill past rtime
        // are each refused.
        assertRefused(41, t -> t.reply.cname = t.server);
        assertRefused(41, t -> t.part.sname = t.client);
        assertRefused(41, t -> t.part.srealm = "OTHER.REALM");
        assertRefused(41, t -> t.part.caddr = List.of());
        assertRefused(41, t -> t.part.flags.clear(KDCOptions.FORWARDABLE));
        assertRefused(41, t -> t.part.flags.clear(KDCOptions.RENEWABLE));
        assertRefused(37, t -> t.part.starttime = new KerberosTime(NOW - HOUR));
        assertRefused(41, t -> t.from = new KerberosTime(NOW + HOUR));
        assertRefused(41, t -> t.part.endtime = new KerberosTime(NOW + 11 * HOUR));
        assertRefused(41, t -> t.part.renewTill = new KerberosTime(NOW + 21 * HOUR));
        // With RENEWABLE_OK and no rtime, a renewTill of NOW+11h still fails because it passes the
        // 10-hour till.
        assertRefused(41, t -> {
            t.options.set(KDCOptions.RENEWABLE_OK);
            t.rtime = null;
            t.part.renewTill = new KerberosTime(NOW + 11 * HOUR);
        });
    }

    @Test
    void mismatchDestroysTheKey() {
        reply.cname = server;
        assertThrows(KrbApErrException.class, this::verify);
        // After the failed check, all four key bytes read zero.
        assertArrayEquals(new byte[4], keyBytes);
    }

    @Test
    void requestWithoutBodyIsRefused() {
        // A request with a null body fails with IllegalArgumentException, not KrbApErrException.
        assertThrows(IllegalArgumentException.class,
            () -> KdcReplyVerifier.verifyReply(new KDCReq(null), reply));
    }
}
