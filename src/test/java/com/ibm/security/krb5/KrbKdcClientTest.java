/*
 * Sends a stored AS-REQ through KrbKdcRequest to local KDCs and checks three things: which
 * host:port answered, that the answer is a KRB-ERROR, and how failures surface. The realms map to
 * KDCs that answer normally, answer only over TCP, or do not answer, plus one realm that is
 * unknown. The tests therefore cover UDP-to-TCP fallback, passing over a dead KDC, rethrowing the
 * failure and an unknown realm. KrbKdcClient.defaultTimeout is static, so tests that shorten it
 * rely on the after-each hook to restore the saved value.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Sends an AS-REQ for alice@TEST.REALM to the KDC that bin/kdc.sh starts;
 * the KDC answers it with a KRB-ERROR.
 */
class KrbKdcClientTest {

    /**
     * Read once when the class loads, from a path relative to the working directory; an unreadable
     * file surfaces as IllegalStateException.
     */
    static final byte[] AS_REQ = asReq();

    /**
     * Captured per instance before the test body changes it, which gives restoreTimeout the value
     * to put back.
     */
    private final int timeout = KrbKdcClient.defaultTimeout;

    static byte[] asReq() {
        try {
            return HexFormat.of().parseHex(
                Files.readString(Path.of("src/test/resources/as-req.hex")).trim());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void assertKrbError(KrbKdcRequest request) {
        // 0x7e is the DER tag of a KRB-ERROR, application 30 constructed.
        assertEquals(0x7e, request.getResponse()[0] & 0xFF);
    }

    @AfterEach
    void restoreTimeout() {
        KrbKdcClient.defaultTimeout = timeout;
    }

    @Test
    void defaultRealmAnswers() throws Exception {
        KrbKdcRequest request = new KrbKdcRequest(AS_REQ);
        assertEquals("127.0.0.1:18888", request.sendToRealm(null));
        assertKrbError(request);
    }

    @Test
    void tcpOnlyKdcAnswersAfterUdpTries() throws Exception {
        // 200 ms keeps the failed UDP attempts short before the request falls back to TCP.
        KrbKdcClient.defaultTimeout = 200;
        KrbKdcRequest request = new KrbKdcRequest(AS_REQ);
        assertEquals("127.0.0.1:18889", request.sendToRealm("TCP.REALM"));
        assertKrbError(request);
    }

    @Test
    void deadKdcIsPassedOver() throws Exception {
        KrbKdcClient.defaultTimeout = 200;
        KrbKdcRequest request = new KrbKdcRequest(AS_REQ);
        // The realm's dead KDC times out, and the KDC on 18888, the one the default realm uses,
        // answers instead.
        assertEquals("127.0.0.1:18888", request.sendToRealm("DEAD.REALM"));
        assertKrbError(request);
    }

    @Test
    void noKdcAnswersRethrowsTheFailure() {
        KrbKdcClient.defaultTimeout = 200;
        // When no KDC for the realm answers, the failure surfaces as an IOException.
        assertThrows(IOException.class,
            () -> new KrbKdcRequest(AS_REQ).sendToRealm("DOWN.REALM"));
    }

    @Test
    void tcpAskedForSkipsUdp() {
        KrbKdcRequest request = new KrbKdcRequest(AS_REQ);
        // UDP to the TCP-only KDC would wait three times the 30 s timeout
        assertTimeout(Duration.ofSeconds(10),
            () -> request.sendToAnyKdc("TCP.REALM", true));
        assertKrbError(request);
    }

    @Test
    void unknownRealmFails() {
        KrbException e = assertThrows(KrbException.class,
            () -> new KrbKdcRequest(AS_REQ).sendToRealm("NO.SUCH.REALM"));
        // An unknown realm is expected to give a KrbException with return code 60.
        assertEquals(60, e.returnCode());
    }
}
