/*
 * Captures what Krb5Debug prints to System.out while per-area flags are set or cleared. printed
 * swaps in a buffer and always restores the real stream, so output from one action cannot leak
 * into another test. Flag changes are undone in finally blocks, because the send-trace test needs
 * the KDC flag to stay on.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Surefire sets the debug property, so the KDC flag is on from the start.
 */
class Krb5DebugTest {

    private final Krb5Debug debug = new Krb5Debug();

    interface Action {
        void run() throws Exception;
    }

    static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void kdcSendIsTraced() throws Exception {
        KrbKdcRequest request = new KrbKdcRequest(KrbKdcClientTest.AS_REQ);
        // This sends a real AS-REQ to the default realm's KDC, so the trace needs that KDC to be
        // running.
        String trace = printed(() -> request.sendToRealm(null));
        // The trace is expected to show host and port printed back to back, and the reply bytes as
        // a hex dump.
        assertTrue(trace.contains("127.0.0.118888"), trace);
        assertTrue(trace.contains(new HexDumpEncoder().encodeBuffer(request.getResponse())), trace);
    }

    @Test
    void cryptoFlagDumpsBytes() throws Exception {
        byte[] bytes = {0x01, 0x41, (byte) 0xFF};
        try {
            debug.set(Krb5Debug.CRYPTO);
            // Three bytes dump as one line with an offset prefix: 0000: 01 41 FF.
            assertTrue(printed(() -> debug.out(Krb5Debug.CRYPTO, bytes))
                .contains("0000: 01 41 FF"));
        } finally {
            debug.unset(Krb5Debug.CRYPTO);
        }
        // Once CRYPTO is cleared, the same call prints nothing.
        assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, bytes)));
    }

    @Test
    void nothingPrintedWithNoFlagOn() throws Exception {
        try {
            debug.unset(Krb5Debug.KDC);
            // With KDC cleared no flag is left, so on() reports false, and text, byte and
            // exception output are all silent.
            assertEquals(false, Krb5Debug.on());
            assertEquals("", printed(() -> {
                debug.out(Krb5Debug.KDC, "text");
                debug.out(Krb5Debug.KDC, new byte[] {1});
                debug.exception(Krb5Debug.KDC, new Exception());
            }));
        } finally {
            debug.set(Krb5Debug.KDC);
        }
    }
}
