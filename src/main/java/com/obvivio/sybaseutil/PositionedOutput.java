package com.obvivio.sybaseutil;

import java.util.Arrays;

/**
 * Holds the bytes of the packet being built, with a write cursor. A write at the cursor
 * overwrites or appends; send hands all held bytes to the SocketOutput.
 */
public class PositionedOutput {

    private final SocketOutput output;
    private byte[] bytes = new byte[512];
    private int length;
    private int position;

    public PositionedOutput(SocketOutput output) {
        this.output = output;
    }

    public int getPosition() {
        return position;
    }

    // A position past the end means the end.
    public void setPosition(int position) {
        this.position = Math.min(position, length);
    }

    public void write(int b) {
        if (position == bytes.length)
            bytes = Arrays.copyOf(bytes, 2 * bytes.length);
        bytes[position++] = (byte) b;
        length = Math.max(length, position);
    }

    public void send() throws UtilityException {
        output.write(bytes, 0, length);
        length = 0;
        position = 0;
    }
}
