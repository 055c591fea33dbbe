/*
 * Decodes the bytes of one reply, as ReaderStream hands them over, into big-endian numbers and
 * charset text.
 */
package com.obvivio.sybaseutil;

/**
 * Reads big-endian values and text of a reply.
 */
public class DataBuffer {

    private final ReaderStream stream;
    private final CharsetMapper charset;

    public DataBuffer(ReaderStream stream, CharsetMapper charset) {
        this.stream = stream;
        this.charset = charset;
    }

    public void startResponse() {
        stream.startResponse();
    }

    public void skipResponse() throws UtilityException {
        stream.skipResponse();
    }

    public int readUnsignedByte() throws UtilityException {
        return stream.read();
    }

    public int readUnsignedShort() throws UtilityException {
        // The left read runs first, so the first byte is high: 0x01 then 0x02 gives 258.
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readInt() throws UtilityException {
        // Four 0xFF bytes give -1, since the result is a signed int.
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public void skip(int n) throws UtilityException {
        while (n-- > 0)
            stream.read();
    }

    /**
     * All len bytes are read before decoding, so a multi-byte character is never split; len 0
     * gives an empty string.
     */
    public String readString(int len) throws UtilityException {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) stream.read();
        return charset.decode(b);
    }
}
