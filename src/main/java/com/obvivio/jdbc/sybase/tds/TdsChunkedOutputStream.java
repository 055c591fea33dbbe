/*
 * Streams bytes to a DataWriter as chunks of at most 2048 bytes. Three zero bytes go out once
 * before any data. Each chunk is a four-byte int of 0x80000000 plus its length, followed by the
 * bytes, and close writes the last partial chunk and an int 0 that ends the stream. Small writes
 * collect in a 2048-byte buffer, and UtilityExceptions surface as IOException.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.sybaseutil.UtilityException;

import java.io.IOException;
import java.io.OutputStream;

public class TdsChunkedOutputStream extends OutputStream {

    private static String footprint = "$Revision: #1 $";
    private byte[] buffer;
    private int bufferPos;
    com.obvivio.sybaseutil.DataWriter output;
    private boolean headerWritten;
    /**
     * Counts every byte written; close uses it only to tell an empty stream apart.
     */
    private long totalBytes = 0L;

    TdsChunkedOutputStream(com.obvivio.sybaseutil.DataWriter dataStream) {
        buffer = new byte[2048];
        bufferPos = 0;
        output = dataStream;
        headerWritten = false;
    }

    private final void writeHeader()
            throws UtilityException {
        if (!headerWritten) {
            output.writeByte(0);
            output.writeByte(0);
            output.writeByte(0);
            headerWritten = true;
        }
    }

    @Override
    public void write(int b)
            throws IOException {
        try {
            totalBytes++;
            writeHeader();
            // A full buffer is sent only when more data arrives or at close.
            if (bufferPos == 2048) {
                output.writeInt(0x80000000 + bufferPos);
                output.writeBytes(buffer, 0, bufferPos);
                bufferPos = 0;
            }
            buffer[bufferPos++] = (byte) b;
        }
        catch (UtilityException _ex) {
            throw _ex.toIOException();
        }
    }

    @Override
    public void write(byte b[], int off, int len)
            throws IOException {
        try {
            writeHeader();
            totalBytes += len;
            // Example: with 1500 bytes buffered and len 3000, one chunk holds the 1500 plus 548
            // new bytes. The loop then sends one direct 2048-byte chunk, and the last 404 bytes
            // are buffered.
            if (bufferPos != 0 && len + bufferPos > 2048) {
                output.writeInt(0x80000800);
                output.writeBytes(buffer, 0, bufferPos);
                output.writeBytes(b, off, 2048 - bufferPos);
                off += 2048 - bufferPos;
                len -= 2048 - bufferPos;
                bufferPos = 0;
            }
            for (; len >= 2048; len -= 2048) {
                output.writeInt(0x80000800);
                output.writeBytes(b, off, 2048);
                off += 2048;
            }

            if (len > 0) {
                System.arraycopy(b, off, buffer, bufferPos, len);
                bufferPos += len;
            }
        }
        catch (UtilityException _ex) {
            throw _ex.toIOException();
        }
    }

    @Override
    public void close()
            throws IOException {
        try {
            writeHeader();
            // An empty stream still sends one zero-length chunk before the terminator. A stream
            // whose bytes were all flushed already sends only the terminator.
            if (totalBytes == 0L) {
                output.writeInt(0x80000000);
            } else if (bufferPos > 0) {
                output.writeInt(0x80000000 + bufferPos);
                output.writeBytes(buffer, 0, bufferPos);
            }
            output.writeInt(0);
        }
        catch (UtilityException _ex) {
            throw _ex.toIOException();
        }
    }
}
