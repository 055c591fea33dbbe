package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybasebase.ExecutionContext;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class TdsCursorDataRequestTest {

    @Test
    void insertsAndSelectsIntegerStringAndLongBinaryParameters() throws Exception {
        TdsSession session = StandIn.session();
        ExecutionContext ctx = new ExecutionContext();
        StandIn.send(session, "CREATE TABLE ITEMS(ID INT, NAME VARCHAR(20), DATA VARBINARY(9000))").processResults(ctx);
        byte[] data = new byte[4500];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251);
        StandIn.send(session, "INSERT INTO ITEMS VALUES(?, ?, ?)", 1, "one", new ByteArrayInputStream(data)).processResults(ctx);
        // The count is the INSERT's update count from the DONE token.
        assertEquals(1, ctx.count);
        StandIn.send(session, "INSERT INTO ITEMS VALUES(?, ?, ?)", 2, "two", new ByteArrayInputStream(new byte[3])).processResults(ctx);

        TdsCursorDataRequest select = StandIn.send(session, "SELECT ID, NAME, CAST(OCTET_LENGTH(DATA) AS INT) AS SIZE, RAWTOHEX(DATA) AS HEX FROM ITEMS ORDER BY ID");
        assertTrue(select.fetchRow(ctx));
        assertArrayEquals(new String[] {"ID", "NAME", "SIZE", "HEX"}, ctx.columnNames);
        assertArrayEquals(new Object[] {1, "one", 4500, HexFormat.of().formatHex(data)}, ctx.row);
        assertTrue(select.fetchRow(ctx));
        assertArrayEquals(new Object[] {2, "two", 3, "000000"}, ctx.row);
        assertFalse(select.fetchRow(ctx));
        assertEquals(2, ctx.count);
    }

    @Test
    void aServerErrorIsAnSQLExceptionAndTheSessionStaysUsable() throws Exception {
        TdsSession session = StandIn.session();
        ExecutionContext ctx = new ExecutionContext();
        SQLException ex = assertThrows(SQLException.class, () -> StandIn.send(session, "SELECT * FROM NO_SUCH_TABLE").processResults(ctx));
        assertTrue(ex.getMessage().contains("NO_SUCH_TABLE"));
        assertEquals("42S02", ex.getSQLState());
        assertEquals(42102, ex.getErrorCode());

        TdsCursorDataRequest next = StandIn.send(session, "SELECT 7 AS SEVEN");
        assertTrue(next.fetchRow(ctx));
        assertArrayEquals(new Object[] {7}, ctx.row);
    }

    @Test
    void chunkedStreamTopsUpAPartialChunkAndFramesAnEmptyStream() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            TdsSession session = StandIn.rawSession(server);
            DataInputStream peer = new DataInputStream(server.accept().getInputStream());
            byte[] first = new byte[1500];
            byte[] second = new byte[1000];
            java.util.Arrays.fill(first, (byte) 1);
            java.util.Arrays.fill(second, (byte) 2);
            TdsChunkedOutputStream blob = new TdsChunkedOutputStream(session.tdsWriter);
            blob.write(first, 0, first.length);
            blob.write(second, 0, second.length);
            blob.close();
            new TdsChunkedOutputStream(session.tdsWriter).close();
            session.selectPacketType(15);
            session.tdsWriter.endMessage();

            ByteBuffer expected = ByteBuffer.allocate(2 * 2500);
            // The first chunk holds 2048 bytes (0x800): all 1500 of the first write plus 548 of
            // the second, so the second write tops up the open chunk; the high bit marks every
            // chunk header.
            expected.put(new byte[3]).putInt(0x80000800).put(first).put(second, 0, 548);
            // The 1000 - 548 = 452 bytes left form a shorter chunk, then an int 0 ends the blob.
            expected.putInt(0x80000000 + 452).put(second, 548, 452).putInt(0);
            // An empty stream still writes three zero bytes and a zero-length chunk header before
            // its 0.
            expected.put(new byte[3]).putInt(0x80000000).putInt(0);
            ByteBuffer received = ByteBuffer.allocate(2 * 2500);
            byte[] header;
            do {
                header = peer.readNBytes(8);
                // A packet's length in header bytes 2 and 3 counts its 8-byte header; status byte
                // 1 is nonzero only on the last packet.
                received.put(peer.readNBytes(((header[2] & 0xff) << 8 | (header[3] & 0xff)) - 8));
            } while (header[1] == 0);
            assertEquals(expected.flip(), received.flip());
        }
    }
}
