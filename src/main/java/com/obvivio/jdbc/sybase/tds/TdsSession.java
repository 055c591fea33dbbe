/*
 * Holds one socket's connection state and the plumbing that requests share. Output runs socket,
 * PositionedOutput, SybasePacketWriter, DataWriter, and input readers are built on demand over one
 * SocketInput. Requests write through tdsWriter after selectPacketType, synchronized on lock, and
 * map failures through errorFactory.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybase.SybaseImplConnection;
import com.obvivio.jdbc.sybasebase.ExceptionMapper;
import com.obvivio.sybaseutil.SocketOutput;
import com.obvivio.sybaseutil.SocketInput;
import com.obvivio.sybaseutil.CharsetMapper;
import com.obvivio.sybaseutil.ScratchBuffer;
import com.obvivio.sybaseutil.UtilityException;
import com.obvivio.sybaseutil.ReaderStream;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

public class TdsSession {

    private static String footprint = "$Revision: #1 $";
    Socket socket;
    public SybaseImplConnection connection;
    private SocketOutput socketStream;
    com.obvivio.sybaseutil.PositionedOutput bufferedStream;
    com.obvivio.jdbc.sybase.SybasePacketWriter packetWriter;
    public com.obvivio.sybaseutil.DataWriter tdsWriter;
    private SocketInput socketInput;
    public ExceptionMapper errorFactory;
    public boolean newProtocol;
    public CharsetMapper charset;
    public CharsetMapper savedCharset;
    public ScratchBuffer scratchBuffer;
    /**
     * Serves as the monitor for whole messages and, as a counter, is raised by
     * TdsAttentionRequest.
     */
    public TdsReferenceCounter lock;
    public com.obvivio.sybaseutil.DataBuffer pendingPacket;
    public boolean sendsStartOfPacket;
    public boolean plainText;

    public TdsSession(Socket socket, boolean sendsStartOfPacket, ExceptionMapper errorFactory, SybaseImplConnection connection, boolean useSynchronization) throws SQLException {
        scratchBuffer = null;
        lock = new TdsReferenceCounter();
        this.socket = socket;
        this.errorFactory = errorFactory;
        this.sendsStartOfPacket = sendsStartOfPacket;
        this.connection = connection;
        // Plain-text mode is the inverse of useSynchronization and is passed to the packet writer.
        plainText = !useSynchronization;
        this.socketStream = new SocketOutput(socket);
        this.bufferedStream = new com.obvivio.sybaseutil.PositionedOutput(this.socketStream);
        // Handing the writer the socket turns on PacketTracer output at each header; null leaves
        // headers untraced.
        if (sendsStartOfPacket) {
            this.packetWriter = new com.obvivio.jdbc.sybase.SybasePacketWriter(this.bufferedStream, socket, plainText);
        } else {
            this.packetWriter = new com.obvivio.jdbc.sybase.SybasePacketWriter(this.bufferedStream, null, plainText);
        }

        // A null or empty name falls back to ASCII. Otherwise the name is recorded as active
        // before the lookup, so it stays set even if the lookup fails. Lookup errors become
        // SQLExceptions with state 08001.
        if (this.connection.charsetName == null || this.connection.charsetName.length() == 0) {
            try {
                charset = CharsetMapper.forName("ASCII", connection.connectionInfo.getCharsetContext());
            } catch (UtilityException ex) {
                throw errorFactory.mapWithState(ex, "08001");
            }
        } else {
            this.connection.activeCharsetName = this.connection.charsetName;
            try {
                charset = CharsetMapper.forName(this.connection.charsetName, connection.connectionInfo.getCharsetContext());
            } catch (UtilityException ex) {
                throw errorFactory.mapWithState(ex, "08001");
            }

        }

        savedCharset = charset;
        scratchBuffer = new ScratchBuffer();
        // Built after the charset is chosen, because the writer encodes strings with it.
        tdsWriter = new com.obvivio.sybaseutil.DataWriter(packetWriter, charset);
        socketInput = new SocketInput(socket);
        pendingPacket = null;
    }

    /**
     * Each call makes a new reader chain over the shared SocketInput. It decodes with the charset
     * the session holds at that moment and uses the connection's reader options.
     */
    public com.obvivio.sybaseutil.DataBuffer createPacketReader() {
        com.obvivio.sybaseutil.InputBuffer inputBuffer = new com.obvivio.sybaseutil.InputBuffer(this.socketInput);
        com.obvivio.jdbc.sybase.SybasePacketReader packetReader = new com.obvivio.jdbc.sybase.SybasePacketReader(inputBuffer);
        ReaderStream readerStream = new ReaderStream(packetReader, this.connection.readerOptions);
        return new com.obvivio.sybaseutil.DataBuffer(readerStream, this.charset);
    }

    public Socket getSocket() {
        return this.socket;
    }

    public com.obvivio.sybaseutil.DataWriter getTdsWriter() {
        return this.tdsWriter;
    }

    /**
     * An IOException from close is discarded, so callers never see it.
     */
    public void closeSocket() {
        try {
            socket.close();
        }
        catch (IOException _ex) {
        }
    }

    /**
     * Takes effect at the next packet header the writer produces; callers set it inside the lock.
     */
    public void selectPacketType(int i) {
        packetWriter.setPacketType(i);
    }
}
