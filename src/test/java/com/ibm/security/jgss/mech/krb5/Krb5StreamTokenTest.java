/*
 * Feeds hex-encoded token framing to Krb5StreamToken.readToken through an InputStream and checks
 * the token id and body it returns. The read helper builds a token in state 2 with every other
 * argument null or zero; any other state, or a null stream, is expected to fail with FAILURE. Each
 * read must consume exactly its own token's bytes, so that several tokens can be read from one
 * stream. Broken framing maps to DEFECTIVE_TOKEN, and a foreign mechanism Oid maps to BAD_MECH.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class Krb5StreamTokenTest {

    // the DER of the Kerberos mechanism Oid 1.2.840.113554.1.2.2
    private static final String KRB5_OID = "06092a864886f712010202";

    private static InputStream stream(String hex) {
        return new ByteArrayInputStream(HexFormat.of().parseHex(hex));
    }

    private static MessageToken read(int state, InputStream in) throws GSSException {
        return new Krb5StreamToken(state, null, in, null, 0, true, null).readToken();
    }

    private static void assertMajor(int major, String hex) {
        assertEquals(major, assertThrows(GSSException.class,
            () -> read(2, stream(hex))).getMajor());
    }

    @Test
    void tokensAreReadOneAfterTheOther() throws Exception {
        // The first length, 0x10, is 16: 11 bytes of Oid, 2 of token id and 3 of body. The second
        // uses the long form 0x81 with one length byte, 0x0f, and 15 = 11 + 2 + 2. The trailing ff
        // must stay unread.
        InputStream in = stream("6010" + KRB5_OID + "0101" + "a1a2a3" + "6081" + "0f"
            + KRB5_OID + "0201" + "b1b2" + "ff");
        MessageToken first = read(2, in);
        assertEquals(0x0101, first.tokenId);
        assertArrayEquals(new byte[] {(byte) 0xa1, (byte) 0xa2, (byte) 0xa3}, first.body);
        MessageToken second = read(2, in);
        assertEquals(0x0201, second.tokenId);
        assertArrayEquals(new byte[] {(byte) 0xb1, (byte) 0xb2}, second.body);
        assertEquals(0xff, in.read());
    }

    @Test
    void wrongStateOrNoStreamFails() {
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> read(1, stream("6000"))).getMajor());
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class,
            () -> read(2, null)).getMajor());
    }

    @Test
    void defectiveTokensAreRefused() {
        assertMajor(GSSException.DEFECTIVE_TOKEN, "");
        // In order: a wrong outer tag 0x61, a long length whose two bytes are missing, the
        // indefinite length 0x80, a length of 32 beyond the data, a length of 12 that leaves one
        // token-id byte, an Oid claiming 9 bytes with 2 present, and tag 0x05 where the Oid tag
        // 0x06 belongs.
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6182" + KRB5_OID + "0101");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6082");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6080");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6020" + KRB5_OID + "0101");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "600c" + KRB5_OID + "01");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6004" + "0609" + "2a86");
        assertMajor(GSSException.DEFECTIVE_TOKEN, "6004" + "0502" + "0101");
    }

    @Test
    void anotherMechanismIsRefused() {
        // 1.3.6.1.5.5.2, SPNEGO
        assertMajor(GSSException.BAD_MECH, "600a" + "06062b0601050502" + "0101");
    }
}
