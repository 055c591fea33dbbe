package com.obvivio.sybaseutil;

/**
 * Splits a message into packets of capacity bytes, header included. position counts the bytes of
 * the current packet; 0 means no packet is started.
 */
public abstract class PacketOutputBuffer {

    protected PositionedOutput target;
    protected int capacity;
    protected int position;
    protected int packetCount;
    protected boolean plainText;

    public PacketOutputBuffer(PositionedOutput target, int capacity, boolean plainText) {
        this.target = target;
        this.capacity = capacity;
        this.plainText = plainText;
    }

    protected abstract void writeHeader() throws UtilityException;

    public abstract void finishPacket(boolean isFinalSegment) throws UtilityException;

    protected void putByte(int b) {
        target.write(b);
    }

    protected void putShort(int s) {
        putByte(s >> 8);
        putByte(s);
    }

    public void write(int b) throws UtilityException {
        if (position == 0)
            writeHeader();
        putByte(b);
        // A full packet is sent at once and the next one is started.
        if (++position == capacity) {
            finishPacket(false);
            target.send();
            packetCount++;
            position = 0;
            writeHeader();
        }
    }

    /**
     * Ends the message: finishes and sends its last packet.
     */
    public void sendPacket() throws UtilityException {
        finishPacket(true);
        target.send();
        position = 0;
        packetCount = 0;
    }
}
