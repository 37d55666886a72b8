// Stand-in for the host NMS's plug-in API: only the members that the plug-in and the example call.
package com.veraxsystems.eNetworkManagementSystem.core.sensor.tester;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;

/**
 * Opens a TCP connection to the service's port and runs the subclass's scenario on it: the test
 * passes when every expected reply arrives within the timeout.
 */
public abstract class TCPServiceTester {
    /** Milliseconds for the connect and for each read. */
    public static final int DEFAULT_TIMEOUT = 5000;

    private final int port;
    private final int timeout;
    private Socket socket;

    /** The flag is part of the host's signature; this stand-in does not use it. */
    public TCPServiceTester(int port, int timeout, boolean flag) {
        this.port = port;
        this.timeout = timeout;
    }

    protected abstract void scenario() throws IOException, ProtocolException;

    protected void send(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    /** Reads as many bytes as data holds and compares them with data under the mask. */
    protected void expect(byte[] data, byte[] mask) throws IOException {
        byte[] reply = new byte[data.length];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        for (int i = 0; i < data.length; i++) {
            if ((reply[i] & mask[i]) != (data[i] & mask[i])) {
                throw new ProtocolException("Unexpected reply byte " + i + ": " + reply[i]);
            }
        }
    }

    public boolean simpleTest(String address) {
        try (Socket connection = new Socket()) {
            connection.connect(new InetSocketAddress(address, port), timeout);
            connection.setSoTimeout(timeout);
            socket = connection;
            scenario();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            socket = null;
        }
    }
}
