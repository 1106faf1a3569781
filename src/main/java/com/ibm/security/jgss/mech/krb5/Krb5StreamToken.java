/*
 * A token processor that reads its token data from an InputStream instead of a byte array. The
 * constructor hands all state to TokenProcessor and refuses a null stream. readToken only reads
 * and parses when the inherited state is 2. Error texts come from a small static table built by
 * decode at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A token that is read from an InputStream.
 */
class Krb5StreamToken extends TokenProcessor {

    // Stream the token is read from
    private InputStream inputStream=null;

    /**
     * Entry 0 is the message for a wrong state and entry 1 the message for a missing stream.
     */
    private static final String messages[] = {
        decode(""), 
        decode("")
        };

    protected Krb5StreamToken(int newState,
                              byte[] peerToken,
                              InputStream inStream,
                              MessageProp prop,
                              int qOP,
                              boolean init,
                              EncryptionKey key) throws GSSException {

        // The superclass is set up first; only then is the stream checked.
        super(newState, peerToken, prop, qOP, init, key);

        if (inStream != null) {
            inputStream = inStream;
        } else {
             I18NException.throwGSSException(GSSException.FAILURE, 0,
                                             messages[1]);
        }
    }

    @Override
    MessageToken readToken() throws GSSException {
        // Any state other than 2 raises FAILURE, with the current state passed as the message
        // argument.
        if (state != 2) {
            // Should never happen
             I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[0],
                new Integer[]{new Integer(state)});
        }
        // readBytes and parseToken are not defined in this class; they come from TokenProcessor.
        return parseToken(readBytes(inputStream));
    }

    // XORs every char with a repeating 5-value key
    private static String decode(String s) {
        // Works the same way as decodeString in Krb5NameElement but with its own key: each char is
        // XORed with a key chosen by its position modulo 5.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
