package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybasebase.ExecutionContext;
import com.obvivio.sybaseutil.UtilityException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A request on a session: it writes through tdsWriter and reads its reply through packetReader,
 * token by token. Parameter values may be Integer (or null), String or InputStream.
 */
public class TdsRequest {

    private static String footprint = "$Revision: #1 $";
    TdsSession session;
    com.obvivio.sybaseutil.DataWriter tdsWriter;
    com.obvivio.sybaseutil.DataBuffer packetReader;
    int packetType;
    int fetchMode;
    int state;
    // The error of the reply being read, thrown at its last DONE.
    SQLException pendingResult;
    private Object[] parameters;
    private int[] columnTypes;

    public TdsRequest(TdsSession session, com.obvivio.sybaseutil.DataBuffer packetReader, com.obvivio.sybaseutil.DataWriter tdsWriter, int packetType) {
        this.session = session;
        this.packetReader = packetReader;
        this.tdsWriter = tdsWriter;
        this.packetType = packetType;
    }

    public void setParameters(Object... values) {
        parameters = values;
    }

    /**
     * Readies the session: reads what an earlier request left unread of its reply, then the
     * acknowledgement of each attention sent since. This request's reply is the next to read.
     */
    void beginRequest() throws SQLException, UtilityException {
        if (session.pendingPacket != null)
            session.pendingPacket.skipResponse();
        while (session.lock.getCount() > 0) {
            packetReader.startResponse();
            processResults(new ExecutionContext());
        }
        session.pendingPacket = packetReader;
    }

    // A new request starts with no error pending from an earlier reply.
    public void sendRequest() throws SQLException {
        pendingResult = null;
    }

    boolean hasParameters() {
        return parameters != null && parameters.length > 0;
    }

    /**
     * PARAMFMT: per parameter no name, status 0, user type 0, the type and its info, no locale.
     */
    void writeParameterFormats() throws UtilityException {
        int length = 2;
        for (Object value : parameters)
            length += value instanceof String ? 12 : value instanceof InputStream ? 11 : 9;
        tdsWriter.writeByte(0xEC);
        tdsWriter.writeShort(length);
        tdsWriter.writeShort(parameters.length);
        for (Object value : parameters) {
            tdsWriter.writeByte(0);
            tdsWriter.writeByte(0);
            tdsWriter.writeInt(0);
            if (value instanceof String) {
                tdsWriter.writeByte(0xAF);
                tdsWriter.writeInt(Integer.MAX_VALUE);
            } else if (value instanceof InputStream) {
                tdsWriter.writeByte(0x24);
                tdsWriter.writeByte(0);
                tdsWriter.writeShort(0);
            } else {
                tdsWriter.writeByte(0x26);
                tdsWriter.writeByte(4);
            }
            tdsWriter.writeByte(0);
        }
    }

    void writeParameterValues() throws UtilityException {
        tdsWriter.writeByte(0xD7);
        for (Object value : parameters) {
            if (value instanceof String) {
                tdsWriter.writeIntString((String) value);
            } else if (value instanceof InputStream) {
                try (TdsChunkedOutputStream blob = new TdsChunkedOutputStream(tdsWriter)) {
                    ((InputStream) value).transferTo(blob);
                } catch (IOException ex) {
                    throw new UtilityException(ex);
                }
            } else if (value == null) {
                tdsWriter.writeByte(0);
            } else {
                tdsWriter.writeByte(4);
                tdsWriter.writeInt((Integer) value);
            }
        }
    }

    // Reads the reply to its last DONE.
    public void processResults(ExecutionContext connection) throws SQLException {
        while (readRow(connection))
            ;
    }

    // True at a ROW, whose values are then in the context; false at the last DONE.
    public boolean fetchRow(ExecutionContext connection) throws SQLException {
        return readRow(connection);
    }

    private boolean readRow(ExecutionContext connection) throws SQLException {
        connection.row = null;
        try {
            while (handleToken((byte) packetReader.readUnsignedByte(), connection))
                ;
        } catch (UtilityException ex) {
            throw session.errorFactory.map(ex);
        }
        return connection.row != null;
    }

    // A request without a server cursor holds nothing to release.
    public void releaseCursor(ExecutionContext connection) throws SQLException {
    }

    /**
     * Reads one token. Returns false at a ROW and at the last DONE, where reading stops.
     */
    public boolean handleToken(byte token, ExecutionContext connection) throws SQLException {
        try {
            switch (token) {
                case (byte) 0xEE: // ROWFMT
                    packetReader.readUnsignedShort();
                    columnTypes = new int[packetReader.readUnsignedShort()];
                    connection.columnNames = new String[columnTypes.length];
                    for (int i = 0; i < columnTypes.length; i++) {
                        connection.columnNames[i] = packetReader.readString(packetReader.readUnsignedByte());
                        packetReader.skip(5);
                        columnTypes[i] = packetReader.readUnsignedByte();
                        packetReader.skip(columnTypes[i] == 0x26 ? 1 : 4);
                        packetReader.skip(packetReader.readUnsignedByte());
                    }
                    return true;
                case (byte) 0xD1: // ROW: INTN or LONGCHAR values
                    connection.row = new Object[columnTypes.length];
                    for (int i = 0; i < columnTypes.length; i++) {
                        if (columnTypes[i] != 0x26)
                            connection.row[i] = packetReader.readString(packetReader.readInt());
                        else if (packetReader.readUnsignedByte() != 0)
                            connection.row[i] = packetReader.readInt();
                    }
                    return false;
                case (byte) 0xE5: // EED
                    packetReader.readUnsignedShort();
                    int number = packetReader.readInt();
                    packetReader.skip(2);
                    String sqlState = packetReader.readString(packetReader.readUnsignedByte());
                    packetReader.skip(3);
                    String message = packetReader.readString(packetReader.readUnsignedShort());
                    packetReader.skip(packetReader.readUnsignedByte());
                    packetReader.skip(packetReader.readUnsignedByte());
                    packetReader.skip(2);
                    pendingResult = new SQLException(message, sqlState, number);
                    return true;
                case (byte) 0xFD: // DONE
                    int status = packetReader.readUnsignedShort();
                    packetReader.readUnsignedShort();
                    int count = packetReader.readInt();
                    if ((status & 0x10) != 0)
                        connection.count = count;
                    if ((status & 0x20) != 0)
                        session.lock.decrement();
                    if ((status & 1) != 0)
                        return true;
                    SQLException error = pendingResult;
                    pendingResult = null;
                    if (error != null)
                        throw error;
                    return false;
                default:
                    throw new SQLException("Unexpected token " + (token & 0xff), "08S01");
            }
        } catch (UtilityException ex) {
            throw session.errorFactory.map(ex);
        }
    }
}
