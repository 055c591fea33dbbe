/*
 * Reads one row of a 5000-row select, cancels it with an attention request, and checks that the
 * next select on the same session gets its own reply, not the rest of the cancelled rows.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybasebase.ExecutionContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TdsAttentionRequestTest {

    @Test
    void theRequestAfterACancelGetsItsOwnReply() throws Exception {
        TdsSession session = StandIn.session();
        ExecutionContext ctx = new ExecutionContext();
        assertTrue(StandIn.send(session, "SELECT X FROM SYSTEM_RANGE(1, 5000)").fetchRow(ctx));
        new TdsAttentionRequest(session, session.createPacketReader(), session.tdsWriter).sendRequest();
        // The cancel leaves the lock count at 1; it reaches 0 only once the next request's rows
        // are read to the end.
        assertEquals(1, session.lock.getCount());

        TdsCursorDataRequest next = StandIn.send(session, "SELECT 42 AS ANSWER");
        assertTrue(next.fetchRow(ctx));
        assertArrayEquals(new Object[] {42}, ctx.row);
        assertFalse(next.fetchRow(ctx));
        assertEquals(0, session.lock.getCount());
    }
}
