package com.obvivio.sybaseutil;

/**
 * Reads exact byte counts from a SocketInput, never more than asked for.
 */
public class InputBuffer {

    private final SocketInput input;

    public InputBuffer(SocketInput input) {
        this.input = input;
    }

    public byte[] readFully(int len) throws UtilityException {
        byte[] b = new byte[len];
        for (int off = 0; off < len; ) {
            int n = input.read(b, off, len - off);
            if (n < 0)
                throw new UtilityException("Connection closed by the server");
            off += n;
        }
        return b;
    }
}
