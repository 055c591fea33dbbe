package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybasebase.ExecutionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TdsCursorTest {

    private static TdsSession session;

    @BeforeAll
    static void fiveRows() throws Exception {
        session = StandIn.session();
        StandIn.send(session, "CREATE TABLE FIVE(ID INT) AS SELECT X FROM SYSTEM_RANGE(1, 5)").processResults(new ExecutionContext());
    }

    // Each row's ID, with the count of the last batch read before it; then the last batch's count.
    private static List<String> fetchAll(String sql, int rowset, int fetchSize, Object... parameters) throws SQLException {
        TdsCursor cursor = new TdsCursor(session, session.createPacketReader(), session.tdsWriter, sql, true);
        cursor.setParameters(parameters);
        cursor.setFetchSizeLimit(rowset, fetchSize);
        ExecutionContext ctx = new ExecutionContext();
        cursor.openCursor(ctx);
        List<String> rows = new ArrayList<>();
        while (cursor.fetchRow(ctx))
            rows.add(ctx.row[0] + "/" + ctx.count);
        rows.add("end/" + ctx.count);
        cursor.closeCursor(ctx);
        return rows;
    }

    @Test
    void fetchesAllRowsBatchByBatchThroughBothDeclareForms() throws Exception {
        for (boolean newProtocol : new boolean[] {false, true}) {
            // The flag picks one of the two declare forms; the session is shared, so it is reset
            // after the loop.
            session.newProtocol = newProtocol;
            // Fetch size 2 gives batches [1,2], [3,4], [5] and an empty one; a row shows the count
            // of the batch before its own, -1 in the first, so the end shows the empty batch's 0.
            assertEquals(List.of("1/-1", "2/-1", "3/2", "4/2", "5/2", "end/0"), fetchAll("SELECT ID FROM FIVE ORDER BY ID", 0, 2));
        }
        session.newProtocol = false;
    }

    @Test
    void aRowsetBelowTheFetchSizeCapsItAndNoFetchSizeMeans1024() throws Exception {
        // A rowset of 3 caps the batch when no fetch size is set, so row 4 shows 3; with rowset 4
        // and fetch size 2 the batch is 2.
        assertEquals(List.of("1/-1", "2/-1", "3/-1", "4/3", "5/3", "end/0"), fetchAll("SELECT ID FROM FIVE ORDER BY ID", 3, 0));
        assertEquals(List.of("1/-1", "2/-1", "3/2", "4/2", "5/2", "end/0"), fetchAll("SELECT ID FROM FIVE ORDER BY ID", 4, 2));
    }

    @Test
    void bindsAParameterInTheWhereClause() throws Exception {
        assertEquals(List.of("4/-1", "5/-1", "end/0"), fetchAll("SELECT ID FROM FIVE WHERE ID > ? ORDER BY ID", 0, 0, 3));
    }

    @Test
    void aMissingTableFailsTheOpenAndAFetchErrorClosesTheCursor() throws Exception {
        assertEquals("42S02", assertThrows(SQLException.class, () -> fetchAll("SELECT ID FROM NO_SUCH_TABLE", 0, 2)).getSQLState());

        TdsCursor cursor = new TdsCursor(session, session.createPacketReader(), session.tdsWriter, "SELECT 10 / (ID - 3) FROM FIVE", true);
        ExecutionContext ctx = new ExecutionContext();
        cursor.openCursor(ctx);
        assertEquals("22012", assertThrows(SQLException.class, () -> cursor.fetchRow(ctx)).getSQLState());
        // A failing fetch leaves the cursor closed and the session usable for the next cursor.
        assertFalse(cursor.cursorOpen);
        assertEquals(List.of("1/-1", "end/0"), fetchAll("SELECT ID FROM FIVE WHERE ID = 1", 0, 2));
    }
}
