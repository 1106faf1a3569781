/*
 * Opens one socket per instance in the constructor. send and receive then wrap its streams for one
 * framed message each, and close releases the socket.
 */
package com.ibm.security.krb5.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Exchanges Kerberos messages with a KDC over TCP, each message preceded
 * by its length in 4 bytes, big-endian (RFC 4120 section 7.2.2).
 */
public class TCPClient {

    private final Socket socket;

    public TCPClient(String host, int port, int timeout) throws IOException {
        socket = new Socket();
        // The timeout, in milliseconds, bounds both the connect and each later read; 0 means wait
        // forever.
        socket.setSoTimeout(timeout);
        socket.connect(new InetSocketAddress(host, port), timeout);
    }

    public void send(byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // writeInt writes the 4 length bytes big-endian, as the framing requires.
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    public byte[] receive() throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The peer's length sizes the array, and readFully blocks until it is full or throws
        // EOFException if the stream ends.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    public void close() throws IOException {
        socket.close();
    }
}
