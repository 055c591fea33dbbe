package com.obvivio.jdbc.sybase;

import com.obvivio.sybaseutil.InputBuffer;
import com.obvivio.sybaseutil.UtilityException;

/**
 * Reads packets with the 8-byte header that SybasePacketWriter writes: type, status (bit 1 marks
 * the last packet of a message), and a length that includes the header.
 */
public class SybasePacketReader {

    private final InputBuffer input;
    public boolean lastPacket;

    public SybasePacketReader(InputBuffer input) {
        this.input = input;
    }

    // Returns the body of the next packet.
    public byte[] readPacket() throws UtilityException {
        byte[] header = input.readFully(8);
        lastPacket = (header[1] & 1) != 0;
        return input.readFully(((header[2] & 0xff) << 8 | (header[3] & 0xff)) - 8);
    }
}
