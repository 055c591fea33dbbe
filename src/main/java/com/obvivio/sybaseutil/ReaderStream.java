package com.obvivio.sybaseutil;

import com.obvivio.jdbc.sybase.SybasePacketReader;

/**
 * The bytes of one reply message, packet by packet. It never reads past the message's last
 * packet.
 */
public class ReaderStream {

    private final SybasePacketReader reader;
    private final Object options;
    private byte[] body = new byte[0];
    private int pos;
    private boolean lastPacket = true;

    public ReaderStream(SybasePacketReader reader, Object options) {
        this.reader = reader;
        this.options = options;
    }

    public void startResponse() {
        body = new byte[0];
        pos = 0;
        lastPacket = false;
    }

    public int read() throws UtilityException {
        while (pos == body.length) {
            if (lastPacket)
                throw new UtilityException("Read past the end of the reply");
            body = reader.readPacket();
            pos = 0;
            lastPacket = reader.lastPacket;
        }
        return body[pos++] & 0xff;
    }

    /**
     * Reads the rest of the message; nothing when it is read to its end.
     */
    public void skipResponse() throws UtilityException {
        while (!lastPacket) {
            reader.readPacket();
            lastPacket = reader.lastPacket;
        }
        pos = body.length;
    }
}
