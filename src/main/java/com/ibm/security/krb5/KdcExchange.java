package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * This class is used to send/receive directly to/from KDC. It implements
 * PrivilegedExceptionAction so the work is done within a doPrivileged() call
 *
 */
class KdcExchange implements PrivilegedExceptionAction {

    private static final int maxRetries = 3;

    private String host;
    private int port;
    private boolean useTcp;
    private int timeout;
    private byte[] request;

    static private String [] strings = new String [3];
    static {
        char[] data;

        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                case 0: data[i] ^= 'h'; break;
                case 1: data[i] ^= 'U'; break;
                case 2: data[i] ^= 'Q'; break;
                case 3: data[i] ^= 'j'; break;
                case 4: data[i] ^= '\004'; break;
            }
        }
        strings[0] = new String(data).intern();

        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                case 0: data[i] ^= 'h'; break;
                case 1: data[i] ^= 'U'; break;
                case 2: data[i] ^= 'Q'; break;
                case 3: data[i] ^= 'j'; break;
                case 4: data[i] ^= '\004'; break;
            }
        }
        strings[1] = new String(data).intern();

        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                case 0: data[i] ^= 'h'; break;
                case 1: data[i] ^= 'U'; break;
                case 2: data[i] ^= 'Q'; break;
                case 3: data[i] ^= 'j'; break;
                case 4: data[i] ^= '\004'; break;
            }
        }
        strings[2] = new String(data).intern();
    }

    /**
     * Constructs a KdcExchange object.
     * @param host the remote host to connect to.
     * @param port the port number to connect to.
     * @param useTcp true to use TCP, false to use UDP.
     * @param timeout the timeout to use for the connection.
     * @param request the request to be sent.
     */
    public KdcExchange(
                       String host,
                       int port,
                       boolean useTcp,
                       int timeout,
                       byte[] request) {

        this.host = host;
        this.port = port;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.request = request;

    }

    /**
     * @returns the response from the conversation.
     * @exception KrbException if a Kerberos error occurs.
     * @exception IOException if communication with the KDC fails
     * after all retries.
     */
    public Object run ()
        throws IOException, KrbException {

        byte[] response = null;

        if (!useTcp) {

            // udpSend() & udpReceive()
            for (int i = 1; i <= maxRetries; i++) {
                UDPClient client =
                    new UDPClient( host, port, timeout);
                client.send(request);
                try {
                    response = client.receive();
                } catch (IOException ioe) {
                    // no response from KDC
                    if (i == maxRetries) {
                        response = null;
                        break;
                    } else continue;
                } finally {
                    client.close();
                }
                break;
            }

            // Re-try as TCP
            if (response == null) {

               Krb5Debug kdebug = new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[2]);
               kdebug.out(Krb5Debug.KDC, strings[1]);
               for (int i = 1; i <= maxRetries; i++) {
                   // send/receive
                   TCPClient client =
                      new TCPClient(host, port, timeout);
                   try {
                       client.send(request);
                       response = client.receive();
                       break;
                   } catch (IOException ioe) {
                       if (i == maxRetries) {
                           // no response from KDC
                           response = null;
                           throw ioe;
                       }

                   } finally {
                        client.close();
                   }
               }
            }

        } else { // send TCP right away
            // send/receive
            for (int i = 1; i <= maxRetries; i++) {
               TCPClient client = new TCPClient( host, port, timeout);
               try {
                  client.send(request);
                  response = client.receive();
                  break;
               } catch (IOException ioe) {
                      if (i == maxRetries) {
                          // no response from KDC
                          response = null;
                          throw ioe;
                      }

               } finally {
                   client.close();
               }
            }
        }
        return response;
    }
}
