/*
 * Drives a session's writer against a bare server socket and reads the raw packets on the peer
 * side, checking how a long message is split and what an attention sends.
 */
package com.obvivio.jdbc.sybase.tds;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.*;

class PacketTest {

    @Test
    void aLongMessageLeavesIn512BytePacketsAndAnAttentionAsOneHeader() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            TdsSession session = StandIn.rawSession(server);
            DataInputStream peer = new DataInputStream(server.accept().getInputStream());
            byte[] body = new byte[1100];
            // Bytes wrap every 256, so any reordering across packets shows.
            for (int i = 0; i < body.length; i++)
                body[i] = (byte) i;
            session.selectPacketType(2);
            session.tdsWriter.writeBytes(body, 0, body.length);
            session.tdsWriter.endMessage();

            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // With 512-byte packets and 8-byte headers, 1100 bytes go as 504, 504 and 92, the last
            // packet 100 long; later packets carry type 15 and only the last has status 1.
            int[][] headers = {{2, 0, 512}, {15, 0, 512}, {15, 1, 100}};
            for (int[] expected : headers) {
                byte[] header = peer.readNBytes(8);
                assertArrayEquals(expected, new int[] {header[0], header[1], length(header)});
                received.write(peer.readNBytes(length(header) - 8));
            }
            assertArrayEquals(body, received.toByteArray());

            new TdsAttentionRequest(session, session.createPacketReader(), session.tdsWriter).sendRequest();
            assertArrayEquals(new byte[] {6, 1, 0, 8, 0, 0, 1, 0}, peer.readNBytes(8));
            // The attention stays counted on the session lock until its acknowledgement is read.
            assertEquals(1, session.lock.getCount());
        }
    }

    private static int length(byte[] header) {
        // Bytes are masked to unsigned, so 0x02, 0x00 gives 512.
        return (header[2] & 0xff) << 8 | (header[3] & 0xff);
    }
}
