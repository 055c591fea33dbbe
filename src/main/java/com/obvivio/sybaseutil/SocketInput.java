package com.obvivio.sybaseutil;

import java.io.IOException;
import java.net.Socket;

/**
 * The socket's input stream; I/O errors become UtilityException. Reads only what is asked for.
 */
public class SocketInput {

    private final Socket socket;

    public SocketInput(Socket socket) {
        this.socket = socket;
    }

    /**
     * Returns the count of bytes read, or -1 at the end of the stream.
     */
    public int read(byte[] b, int off, int len) throws UtilityException {
        try {
            return socket.getInputStream().read(b, off, len);
        } catch (IOException ex) {
            throw new UtilityException(ex);
        }
    }
}
