/*
 * Holds an unconnected datagram socket and the KDC's address. send emits one datagram there, and
 * receive waits up to the timeout for one datagram.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Exchanges Kerberos messages with a KDC over UDP, one datagram each.
 */
public class UDPClient {

    private final DatagramSocket socket;
    private final InetSocketAddress address;

    public UDPClient(String host, int port, int timeout) throws IOException {
        address = new InetSocketAddress(host, port);
        socket = new DatagramSocket();
        // The timeout in milliseconds bounds receive, which throws SocketTimeoutException when it
        // expires.
        socket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, address));
    }

    public byte[] receive() throws IOException {
        // 65507 is the largest UDP payload over IPv4 (65535 minus 8 UDP and 20 IP header bytes); a
        // larger datagram would be truncated.
        byte[] buf = new byte[65507];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        // Trims the buffer to the length of the datagram actually received.
        return Arrays.copyOf(buf, packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
