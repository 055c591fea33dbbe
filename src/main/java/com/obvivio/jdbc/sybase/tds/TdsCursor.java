/*
 * Runs a server cursor over the shared TDS session, sending every message as packet type 15 while
 * holding the session lock. openCursor sends a two-token request naming a fresh statement and the
 * cursor, then reads the reply, whose -125 token (parsed in handleToken) supplies cursorId. It
 * then sends a -125 token carrying the fetch size and requests the first rows. fetchRow reads rows
 * and asks for more when the response runs dry; closeCursor sends a -128 token and marks the
 * cursor closed.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybasebase.ExecutionContext;
import com.obvivio.sybaseutil.UtilityException;

import java.sql.SQLException;

public class TdsCursor extends TdsRequest {

    private static String footprint = "$Revision: #1 $";
    int cursorId;
    boolean cursorOpen;
    String cursorName;
    private int fetchSize;
    private boolean readOnly;
    /**
     * Shared by all instances, so successive opens get statement names S1000, S1001 and so on.
     */
    static int nextCursorNumber = 1000;

    public TdsCursor(TdsSession session, com.obvivio.sybaseutil.DataBuffer packetReader, com.obvivio.sybaseutil.DataWriter tdsWriter, String cursorName, boolean readOnly) {
        super(session, packetReader, tdsWriter, 15);
        this.cursorName = cursorName;
        super.fetchMode = 2;
        fetchSize = 1024;
        cursorOpen = false;
        this.readOnly = readOnly;
        // Stays -1 until a -125 reply token supplies the id.
        cursorId = -1;
    }

    /**
     * A non-positive fetchSize means 1024, and a positive rowset below that wins. So (50, 0) gives
     * 50, (0, 200) gives 200 and (500, 100) gives 100.
     */
    public void setFetchSizeLimit(int rowset, int fetchSize) {
        if (fetchSize > 0)
            this.fetchSize = fetchSize;
        else
            this.fetchSize = 1024;
        if (rowset > 0 && rowset < this.fetchSize)
            this.fetchSize = rowset;
    }

    public void openCursor(ExecutionContext connection)
            throws SQLException {
        String statementStr = "S" + nextCursorNumber++;
        try {
            int len;

            // Only the encoded byte length of the name is needed here, to size the token.
            int[] length = new int[1];
            super.tdsWriter.getConverter().encode(cursorName, length);
            len = length[0];
            beginRequest();
            synchronized (super.session.lock) {
                super.session.selectPacketType(super.packetType);
                // Counts the statement name with its length byte, the two flag bytes, and the
                // cursor name with a two-byte length and one trailing byte. The newer form's
                // four-byte length and two-byte trailer add 3. For S1000 and a 4-byte name this is
                // 15, or 18 in the newer form.
                int tokenLength = 1 + statementStr.length() + 1 + 1 + 2 + len + 1;
                if (super.session.newProtocol) {
                    super.tdsWriter.writeByte(35);
                    tokenLength += 3;
                    super.tdsWriter.writeInt(tokenLength);
                } else {
                    super.tdsWriter.writeByte(-122);
                    super.tdsWriter.writeShort(tokenLength);
                }
                super.tdsWriter.writeByteString(statementStr);
                if (readOnly)
                    super.tdsWriter.writeByte(0);
                else
                    super.tdsWriter.writeByte(1);
                super.tdsWriter.writeByte(hasParameters() ? 1 : 0);
                if (super.session.newProtocol) {
                    super.tdsWriter.writeIntString(cursorName);
                    super.tdsWriter.writeShort(0);
                } else {
                    super.tdsWriter.writeShortString(cursorName);
                    super.tdsWriter.writeByte(0);
                }
                if (hasParameters())
                    writeParameterFormats();
                // The length 5 + name + 1 covers the int 0, the name's length byte, the name, and
                // the flag byte that follows.
                super.tdsWriter.writeByte(-124);
                super.tdsWriter.writeShort(5 + statementStr.length() + 1);
                super.tdsWriter.writeInt(0);
                super.tdsWriter.writeByteString(statementStr);
                if (hasParameters()) {
                    super.tdsWriter.writeByte(1);
                    writeParameterFormats();
                    writeParameterValues();
                } else {
                    super.tdsWriter.writeByte(0);
                }
                super.tdsWriter.endMessage();
            }
            // The reply must be processed here, because it sets cursorId through handleToken
            // before the next token writes it.
            packetReader.startResponse();
            processResults(connection);
            beginRequest();
            // The cursor is marked open before the next exchange, so a failure from here on still
            // lets closeCursor send its close token.
            cursorOpen = true;
            synchronized (super.session.lock) {
                super.session.selectPacketType(super.packetType);
                super.tdsWriter.writeByte(-125);
                // Length 11 is the int id, one byte, the two-byte option 32 and the int fetch
                // size. Option 32 matches the 0x20 flag that handleToken reads back.
                super.tdsWriter.writeShort(11);
                super.tdsWriter.writeInt(cursorId);
                super.tdsWriter.writeByte(1);
                super.tdsWriter.writeShort(32);
                super.tdsWriter.writeInt(fetchSize);
                super.tdsWriter.endMessage();
            }
            packetReader.startResponse();
            processResults(connection);
            requestFetch();
            // Reads a one-byte count and skips that many bytes at the start of the fetch reply.
            packetReader.skip(packetReader.readUnsignedByte());
            super.state = 0;
        }
        catch (UtilityException _ex) {
            throw super.session.errorFactory.map(_ex);
        }
    }

    /**
     * Sends a -126 token (an int id plus one byte) and only starts the response; fetchRow then
     * reads the rows.
     */
    private final void requestFetch()
            throws SQLException {
        try {
            beginRequest();
            synchronized (super.session.lock) {
                super.session.selectPacketType(super.packetType);
                super.tdsWriter.writeByte(-126);
                super.tdsWriter.writeShort(5);
                super.tdsWriter.writeInt(cursorId);
                super.tdsWriter.writeByte(1);
                super.tdsWriter.endMessage();
            }
            packetReader.startResponse();
        }
        catch (UtilityException _ex) {
            throw super.session.errorFactory.map(_ex);
        }
    }

    @Override
    public boolean fetchRow(ExecutionContext connection)
            throws SQLException {
        boolean hasRow = false;
        // A closed cursor returns false with no I/O. Otherwise an exhausted response triggers
        // exactly one new fetch, and an SQLException closes the cursor before it is rethrown.
        if (cursorOpen) {
            try {
                hasRow = super.fetchRow(connection);
            }
            catch (SQLException _ex) {
                closeCursor(connection);
                throw _ex;
            }
            if (!hasRow) {
                requestFetch();
                hasRow = super.fetchRow(connection);
            }
        }
        return hasRow;
    }

    @Override
    public void releaseCursor(ExecutionContext connection)
            throws SQLException {
        closeCursor(connection);
    }

    public void closeCursor(ExecutionContext connection)
            throws SQLException {
        if (!cursorOpen)
            return;
        try {
            beginRequest();
            synchronized (super.session.lock) {
                super.session.selectPacketType(super.packetType);
                super.tdsWriter.writeByte(-128);
                super.tdsWriter.writeShort(5);
                super.tdsWriter.writeInt(cursorId);
                super.tdsWriter.writeByte(1);
                super.tdsWriter.endMessage();
            }
            super.pendingResult = null;
            packetReader.startResponse();
            processResults(connection);
        }
        catch (UtilityException _ex) {
            throw super.session.errorFactory.map(_ex);
        }
        catch (SQLException _ex) {
            // Error code -75 from the close is swallowed, and the finally block marks the cursor
            // closed even when the close fails.
            if (_ex.getErrorCode() != -75)
                throw super.session.errorFactory.remap(_ex);
        }
        finally {
            cursorOpen = false;
        }
    }

    @Override
    public boolean handleToken(byte token, ExecutionContext connection)
            throws SQLException {
        try {
            switch (token) {
                default:
                    return super.handleToken(token, connection);

                case -125:
                    packetReader.readUnsignedShort();
                    cursorId = packetReader.readInt();
                    // A zero id is followed by a length-prefixed name, which is skipped. After a
                    // status byte, flag 0x20 announces a trailing int, which is read and
                    // discarded.
                    if (cursorId == 0)
                        packetReader.skip(packetReader.readUnsignedByte());
                    packetReader.readUnsignedByte();
                    if ((packetReader.readUnsignedShort() & 0x20) != 0)
                        packetReader.readInt();
                    break;
            }
            return true;
        }
        catch (UtilityException _ex) {
            throw super.session.errorFactory.map(_ex);
        }
    }

}
