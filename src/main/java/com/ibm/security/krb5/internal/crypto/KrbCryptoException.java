package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/*
 * Thrown if there is a crypto error related to Krb5 package.
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 2197903121180605165L;
    private static final String className;

    static{
        // restores the encoded class name by xoring with a repeating key
        char[] ex = "".toCharArray();                                
        int length = ex.length;

        int ba = 0;
        while (ba < length) {
            char mChar;

            switch(ba%5){
                case 0:
                    mChar = 2;
                    break;
                case 1:
                    mChar = 116;
                    break;
                case 2:
                    mChar = 106;
                    break;
                case 3:
                    mChar = 30;
                    break;
                default:
                    mChar = 120;
                    break;
            }

            ex[ba] = (char) (ex[ba] ^ mChar); 

            ba = ba+1;            
        }
            
        className = new String(ex).intern();
    }


    /**
     * Creates a KrbCryptoException object with the corresponding
     * error message key and its parameters.
     * @param messageKey the key to a message.
     * @param args the array of message's parameters.
     */
    public KrbCryptoException(String messageKey, Object[] args) {
        super(className, messageKey, args);
    }

    /**
     * Creates a KrbCryptoException object with the corresponding
     * error message text.
     * @param messageText the error message text.
     * @param isText the boolean value indicating a text message.
     */
    public KrbCryptoException(String messageText, boolean isText) {
        super(className, messageText, isText);
    }
}
