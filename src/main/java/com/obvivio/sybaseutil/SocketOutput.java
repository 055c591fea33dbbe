/*
 * Writes byte ranges to a socket's output stream, wrapping any IOException in a UtilityException
 * that keeps its message and cause.
 */
package com.obvivio.sybaseutil;

import java.io.IOException;
import java.net.Socket;

/**
 * The socket's output stream; I/O errors become UtilityException.
 */
public class SocketOutput {

    private final Socket socket;

    public SocketOutput(Socket socket) {
        this.socket = socket;
    }

    public void write(byte[] b, int off, int len) throws UtilityException {
        try {
            // The stream is fetched on each call.
            socket.getOutputStream().write(b, off, len);
        } catch (IOException ex) {
            throw new UtilityException(ex);
        }
    }
}
