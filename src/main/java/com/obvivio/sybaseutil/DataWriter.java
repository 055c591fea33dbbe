/*
 * Encodes numbers and charset text in big-endian order and passes each byte to a
 * PacketOutputBuffer, which may send full packets while a message is still being written;
 * endMessage sends the last one.
 */
package com.obvivio.sybaseutil;

/**
 * Writes big-endian values and text of a request into the packet writer.
 */
public class DataWriter {

    private final PacketOutputBuffer out;
    private final CharsetMapper converter;

    public DataWriter(PacketOutputBuffer out, CharsetMapper converter) {
        this.out = out;
        this.converter = converter;
    }

    public CharsetMapper getConverter() {
        return converter;
    }

    public void writeByte(int b) throws UtilityException {
        out.write(b);
    }

    public void writeShort(int s) throws UtilityException {
        // Only the low 8 bits of each byte written survive, so writeShort(0x1234) writes 0x12,
        // 0x34.
        writeByte(s >> 8);
        writeByte(s);
    }

    public void writeInt(int i) throws UtilityException {
        // writeInt(258) writes 00 00 01 02.
        writeShort(i >> 16);
        writeShort(i);
    }

    public void writeBytes(byte[] b, int off, int len) throws UtilityException {
        for (int i = 0; i < len; i++)
            writeByte(b[off + i]);
    }

    // The byte count in 1, 2 or 4 bytes, then the bytes in the charset.
    public void writeByteString(String s) throws UtilityException {
        byte[] b = converter.encode(s, new int[1]);
        writeByte(b.length);
        writeBytes(b, 0, b.length);
    }

    public void writeShortString(String s) throws UtilityException {
        // The count is of encoded bytes, not characters: é in UTF-8 counts 2.
        byte[] b = converter.encode(s, new int[1]);
        writeShort(b.length);
        writeBytes(b, 0, b.length);
    }

    public void writeIntString(String s) throws UtilityException {
        byte[] b = converter.encode(s, new int[1]);
        writeInt(b.length);
        writeBytes(b, 0, b.length);
    }

    public void endMessage() throws UtilityException {
        // Finishes the message's packet as its final one and sends it.
        out.sendPacket();
    }
}
