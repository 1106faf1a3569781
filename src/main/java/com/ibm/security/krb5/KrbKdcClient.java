package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

abstract class KrbKdcClient {

    protected byte[] request;
    protected byte[] response;

    private static final int maxRetries = 3;
    /* default, 30 seconds */
    public static int defaultTimeout = 30*1000;
    private static final int kdcPort = 88;

    private static int udpLimit = -1;

    private static String[] strings = { decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),
                                      decodeString(decodeChars("")) };
    static {
        // initialize config values
        int timeout = -1;
        try {
           Config config = Config.getInstance();

           // retrieve default timeout

           timeout = parseTimeout(config.getDefault
                    (strings[2], decodeString(decodeChars(""))));

        // retrieve udp limit setting
        udpLimit = parseTimeout(config.getDefault(decodeString(decodeChars("")),
                decodeString(decodeChars(""))));

        } catch (Exception e) {
        }
        if (timeout > 0) defaultTimeout = timeout;

    }

    /**
     * Sends a Krb* message to a KDC residing in the specified realm.
     * @param realmStr the realm name.
     * @returns the server on which the KDC resides.
     * @exception IOException if communication with the KDC (socket)
     * fails.
     * @exception KrbException if an error occurs returned by the KDC.
     */
    public String sendToRealm( String realmStr)
        throws IOException, KrbException {

        boolean useTCP = false;
        if (udpLimit > 0 &&
            request != null &&
            request.length > udpLimit) {

            useTCP = true;
        }
        return sendToAnyKdc(realmStr, useTCP);
    }

    /**
     * Sends a Krb* message to a KDC residing in the specified realm.
     * @param realmStr the realm name.
     * @param useTCP set to true if TCP should be used
     * @returns the server on which the KDC resides.
     * @exception IOException if communication with the KDC (socket)
     * fails.
     * @exception KrbException if an error occurs returned by the KDC.
     */
    public String sendToAnyKdc
        (String realmStr, boolean useTCP)
        throws IOException, KrbException {

        // nothing to send
        if (request == null) return null;

        Exception e = null;

        Config config = Config.getInstance();
        String realm = null;
        if (realmStr == null) {
           realm = config.getDefaultRealm();
           if (realm == null)
                throw new KrbException(60,
                                strings[0], false);
        } else {
            realm = realmStr;
        }

        // retrieve timeout for realm
        getTimeout(realm);

        // retrieve list of KDC servers for realm
        String kdcs = config.getKDCList(realm);
        if (kdcs == null) {
            // no information about this realm?
            throw new KrbException(60,
                                strings[1] + realm, false);
        }

        StringTokenizer st = new StringTokenizer(kdcs);
        String kdc = null;

        // iterate through KDCs of this realm
        while (st.hasMoreTokens()) {
            kdc = st.nextToken();

            try {
               sendToKdc( realm, kdc, useTCP);
            } catch (Exception ioe) {
               e = ioe;
               continue;
            }
            break;
        }

        // rethrow the last failure if no KDC answered
        if (response == null && e != null) {
            if (e instanceof IOException) throw (IOException) e;
            else throw (KrbException) e;
        }

        return kdc;
    }

    public void sendToKdc
        (String realm, String kdc, boolean useTCP)
        throws IOException, KrbException {

        // nothing to send
        if (request == null) return;

        int port = kdcPort;

        int timeout = getTimeout(realm);

        // split the KDC entry into host and optional port
        StringTokenizer kdctok = new StringTokenizer(kdc, ":");
        String kdcstr = kdctok.nextToken();

        if (kdctok.hasMoreTokens()) {
            int p = parseTimeout(kdctok.nextToken());
            if (p > 0) port = p;
        }

        Krb5Debug kdebug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[5]);
        kdebug.out(Krb5Debug.KDC, strings[4] + kdcstr +
                (useTCP? strings[3]: strings[12]) + port +
                strings[11] + timeout + strings[10] +
                maxRetries + strings[9] + request.length);

        KdcExchange action =
               new KdcExchange( kdcstr, port, useTCP,
                                timeout, request);
        // Set response to be return value if it exists
        // If an exception is thrown, handle here
        try {
            response = (byte[]) AccessController.doPrivileged(action);
            kdebug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[5]);
            kdebug.out(Krb5Debug.KDC, strings[8] +
                    (response != null? response.length: 0));
        } catch (PrivilegedActionException pe) {
            Exception ex = pe.getException();
            if (ex instanceof IOException) throw (IOException) ex;
            else throw (KrbException) ex;
        }

        kdebug = new Krb5Debug(strings[6] + Thread.currentThread().getName() + strings[5]);
        kdebug.out(Krb5Debug.KDC, strings[8] +
                    (response != null? response.length: 0));
        kdebug.out(Krb5Debug.KDC, strings[7] +
                    (new HexDumpEncoder()).encodeBuffer(response));
    }

    private int getTimeout(String realm) {
       int timeout = defaultTimeout;

       if (realm == null) return timeout;

       int t = -1;
       try {
           // retrieve timeout
           t = parseTimeout(Config.getInstance().getDefault(strings[2], realm));
        } catch (Exception e) {
        }
        if (t > 0) timeout = t;

       return timeout;
   }


    private static int parseTimeout(String timeoutStr) {
        if (timeoutStr ==  null) return -1;
        int timeout = -1;
        try {
            timeout = Integer.parseInt(timeoutStr);
        } catch (Exception e) {
            timeout = -1;
        }
        if (timeout < 0) timeout = -1;
        return timeout;
    }

    private static char[] decodeChars(String str) {
        char data[] = str.toCharArray();
        if (data.length == 1) {
            data[0] ^= ' ';
        }

        return data;
    }

    private static String decodeString(char [] data) {
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                case 0: data[i] ^= '\006'; break;
                case 1: data[i] ^= '\021'; break;
                case 2: data[i] ^= '\001'; break;
                case 3: data[i] ^= '\016'; break;
                case 4: data[i] ^=  ' '; break;
            }
        }
        return new String(data).intern();
    }
}
