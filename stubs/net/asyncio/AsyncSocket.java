/*
 * Stand-in for net.asyncio's AsyncSocket (a socket library that no registry here serves), as
 * MainMessagingAPI's binary path calls it: sendBuffer hands one buffer to a server over TCP.
 */
package net.asyncio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class AsyncSocket {
    private static final int TIMEOUT_MILLIS = 10_000;

    private AsyncSocket() {}

    /** Connects to host:port, writes the buffer and closes; false when the server can't be reached. */
    public static boolean sendBuffer(String host, int port, byte[] buffer) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write(buffer);
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
