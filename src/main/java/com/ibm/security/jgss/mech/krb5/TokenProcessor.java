/*
 * Frames and parses tokens with a small DER reader. readHeader checks a tag and decodes a definite
 * length, next reads single bytes and fails at end of stream, and readFully insists on an exact
 * byte count. readBytes pulls one whole token off a stream, copying its header into the result.
 * parseToken then checks the outer length and the Kerberos Oid and splits off the token ID and
 * body. Subclasses implement readToken and share the state, peer token, message properties, QOP,
 * initiator flag and key set by the constructor.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Reads and parses the per-message tokens of the Kerberos mechanism,
 * framed as in RFC 2743 section 3.1: the tag 0x60, a DER definite length,
 * the mechanism Oid, the two-byte token ID and the token body.
 */
abstract class TokenProcessor {

    private static final int TOKEN_TAG = 0x60;
    private static final int OID_TAG = 0x06;

    protected int state;
    protected byte[] peerToken;
    protected MessageProp prop;
    protected int qOP;
    protected boolean init;
    protected EncryptionKey key;

    protected TokenProcessor(int newState, byte[] peerToken, MessageProp prop,
                             int qOP, boolean init, EncryptionKey key) {
        this.state = newState;
        this.peerToken = peerToken;
        this.prop = prop;
        this.qOP = qOP;
        this.init = init;
        this.key = key;
    }

    abstract MessageToken readToken() throws GSSException;

    /**
     * Reads exactly one token from the stream and leaves the rest unread.
     * @param in the stream.
     * @return the whole token, its tag and length included.
     * @throws GSSException if the token is not framed as it should be.
     */
    byte[] readBytes(InputStream in) throws GSSException {
        try {
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            // readHeader copies the tag and length bytes into token as it reads them, so the
            // result starts with the header. Example: 60 82 01 00 plus 256 bytes gives a 260-byte
            // array, and any bytes after it stay in the stream.
            int length = readHeader(in, TOKEN_TAG, token);
            token.write(readFully(in, length));
            return token.toByteArray();
        } catch (IOException e) {
            // Stream errors become FAILURE with the exception's text as the message.
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Checks the framing and the mechanism of a token.
     * @param token the whole token.
     * @return its token ID and body.
     * @throws GSSException if the token is defective or of another mechanism.
     */
    MessageToken parseToken(byte[] token) throws GSSException {
        try {
            InputStream in = new ByteArrayInputStream(token);
            // Here the header bytes are only checked, not collected, so they go to a null stream.
            OutputStream none = OutputStream.nullOutputStream();
            // For a ByteArrayInputStream, available() is exactly the count of bytes left, so this
            // rejects both extra and missing bytes. Example: 60 05 followed by 6 bytes fails
            // because 5 != 6.
            if (readHeader(in, TOKEN_TAG, none) != in.available()) {
                throw defective("token length does not match its bytes");
            }
            // Reads the inner Oid header, then exactly that many value bytes.
            byte[] oid = readFully(in, readHeader(in, OID_TAG, none));
            byte[] mech = Krb5MechFactory.getKrb5MechOid().getDER();
            // getDER includes the 06 tag and a one-byte length, so comparing from index 2 matches
            // only the value bytes. This holds for the Kerberos Oid, whose value is 9 bytes (06 09
            // ...). The range form of Arrays.equals also requires equal lengths.
            if (!Arrays.equals(oid, 0, oid.length, mech, 2, mech.length)) {
                throw new GSSException(GSSException.BAD_MECH, 0,
                                       "token of another mechanism");
            }
            byte[] id = readFully(in, 2);
            // The ID is big-endian and masked to avoid sign extension: bytes 01 02 give 0x0102 =
            // 258, and FF gives 255, not -1. Everything after the ID is the body, which may be
            // empty.
            return new MessageToken(((id[0] & 0xFF) << 8) | (id[1] & 0xFF),
                                    in.readAllBytes());
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    // reads a DER tag and definite length, copying the bytes read to out
    private static int readHeader(InputStream in, int tag, OutputStream out)
        throws IOException, GSSException {
        // next has already copied the tag byte to out, even when it turns out to be wrong.
        if (next(in, out) != tag) {
            throw defective("wrong tag");
        }
        int length = next(in, out);
        // Short form: a first length byte below 0x80 is the length itself.
        if (length < 0x80) {
            return length;
        }
        int count = length & 0x7F;
        // Long form: the low 7 bits count the length bytes that follow. 0x80, the indefinite form,
        // is rejected, and so are counts above 3, so the largest length is 0xFFFFFF and always
        // fits a non-negative int.
        if (count == 0 || count > 3) {
            throw defective("unsupported length");
        }
        length = 0;
        while (count-- > 0) {
            // Example: 82 01 00 gives count 2 and length (0x01 << 8) | 0x00 = 256.
            length = (length << 8) | next(in, out);
        }
        return length;
    }

    private static int next(InputStream in, OutputStream out)
        throws IOException, GSSException {
        // read returns -1 at end of stream, so a short header fails as truncated instead of
        // yielding a bogus byte.
        int b = in.read();
        if (b < 0) {
            throw defective("token is truncated");
        }
        out.write(b);
        return b;
    }

    private static byte[] readFully(InputStream in, int length)
        throws IOException, GSSException {
        // readNBytes returns fewer bytes only when the stream ends first.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw defective("token is truncated");
        }
        return bytes;
    }

    /**
     * Returns rather than throws, so callers write throw defective(...) and the compiler sees the
     * branch end.
     */
    private static GSSException defective(String msg) {
        return new GSSException(GSSException.DEFECTIVE_TOKEN, 0, msg);
    }
}
