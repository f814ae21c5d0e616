/*
 * Writes CBOR items one call at a time, each as a head byte (major type in the top three bits)
 * plus an argument in the shortest form that holds it, followed by any payload bytes. Text and
 * byte strings write their length head, then the bytes; a null value becomes the single null byte
 * instead. Arrays are written as a head only, so after writeArrayStart the caller must write
 * exactly that many items. close flushes and then closes the stream; with the socket constructor
 * that is the socket's output stream.
 */
package com.zenrilor.messaging.api.cbor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes CBOR (RFC 8949) items for MainMessagingAPI's binary calls: into a stream, or straight into
 * a socket connected to the message server.
 */
public class CborEncoder {
    private static final int TYPE_UNSIGNED = 0;
    private static final int TYPE_NEGATIVE = 1;
    private static final int TYPE_BYTES = 2;
    private static final int TYPE_TEXT = 3;
    private static final int TYPE_ARRAY = 4;
    private static final int FALSE = 0xf4;
    private static final int TRUE = 0xf5;
    private static final int NULL = 0xf6;

    private final OutputStream mOut;

    public CborEncoder(OutputStream out) {
        mOut = out;
    }

    /** Connects socket to host:port (waiting at most timeoutMillis) and writes into it. */
    public CborEncoder(String host, int port, Socket socket, int timeoutMillis) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        // The same timeout also bounds each later read on the socket, not only the connect.
        socket.setSoTimeout(timeoutMillis);
        mOut = socket.getOutputStream();
    }

    /**
     * Example: -5 becomes argument 4 under type 1, so the single byte 0x24; 500 becomes 0x19,
     * 0x01, 0xF4.
     */
    public void writeInt(long value) throws IOException {
        // a negative n is encoded as -1 - n under the negative type
        if (value < 0) writeHead(TYPE_NEGATIVE, -1 - value);
        else writeHead(TYPE_UNSIGNED, value);
    }

    /** A text string; null is written as CBOR null. */
    public void writeTextString(String value) throws IOException {
        if (value == null) {
            mOut.write(NULL);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeHead(TYPE_TEXT, bytes.length);
        mOut.write(bytes);
    }

    /** A byte string; null is written as CBOR null. */
    public void writeByteString(byte[] value) throws IOException {
        if (value == null) {
            mOut.write(NULL);
            return;
        }
        writeHead(TYPE_BYTES, value.length);
        mOut.write(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        mOut.write(value ? TRUE : FALSE);
    }

    /** The head of an array of length items; the items follow. */
    public void writeArrayStart(int length) throws IOException {
        writeHead(TYPE_ARRAY, length);
    }

    public void close() throws IOException {
        mOut.flush();
        mOut.close();
    }

    /** A major type with its argument in the shortest form. */
    private void writeHead(int majorType, long argument) throws IOException {
        // Shifting by five puts the major type in the top three bits, so text (3) starts from 0x60
        // and arrays (4) from 0x80.
        int type = majorType << 5;
        // Arguments 0 to 23 fit in the low five bits of the head itself; 24, 25, 26 and 27 say
        // that 1, 2, 4 or 8 argument bytes follow.
        if (argument < 24) {
            mOut.write(type | (int) argument);
        } else if (argument <= 0xffL) {
            mOut.write(type | 24);
            mOut.write((int) argument);
        } else if (argument <= 0xffffL) {
            mOut.write(type | 25);
            writeBigEndian(argument, 2);
        } else if (argument <= 0xffffffffL) {
            mOut.write(type | 26);
            writeBigEndian(argument, 4);
        } else {
            mOut.write(type | 27);
            writeBigEndian(argument, 8);
        }
    }

    private void writeBigEndian(long value, int bytes) throws IOException {
        // Most significant byte first; each shift is masked to its low eight bits before writing.
        for (int i = bytes - 1; i >= 0; i--) mOut.write((int) (value >>> (8 * i)) & 0xff);
    }
}
