/*
 * Walks a table through its life on one connection: it creates FRUIT, inserts three rows with
 * binary photos, reads them back through a server cursor, starts a many-row query and cancels it,
 * then counts the rows. Statements go straight to the TdsSession behind the JDBC connection rather
 * than through JDBC statements. One ExecutionContext is shared by every request, so its column
 * names, current row and count hold whatever the last reply set. The port comes from the first
 * argument.
 */
import com.obvivio.jdbc.extensions.DDBulkLoadFactory;
import com.obvivio.jdbc.sybase.SybaseImplConnection;
import com.obvivio.jdbc.sybase.tds.TdsAttentionRequest;
import com.obvivio.jdbc.sybase.tds.TdsCursor;
import com.obvivio.jdbc.sybase.tds.TdsCursorDataRequest;
import com.obvivio.jdbc.sybase.tds.TdsSession;
import com.obvivio.jdbc.sybasebase.ExecutionContext;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

/**
 * What an application does with the driver, against the stand-in server on localhost:PORT.
 * Run: java -cp target/classes example/Example.java PORT
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("charset", "UTF-8");
        // Try-with-resources closes the connection, which closes the session's socket.
        try (Connection conn = DriverManager.getConnection("jdbc:obvivio:sybase://localhost:" + args[0], props)) {
            System.out.println("bulk load: " + DDBulkLoadFactory.getInstance(conn));
            // The cast holds only for connections this driver made; session is a public field.
            TdsSession session = ((SybaseImplConnection) conn).session;
            ExecutionContext ctx = new ExecutionContext();

            run(session, ctx, "DROP TABLE IF EXISTS FRUIT");
            run(session, ctx, "CREATE TABLE FRUIT(ID INT, NAME VARCHAR(20), PHOTO VARBINARY(10000))");
            String[] names = {"apple", "pear", "plum"};
            // Row i gets ID i+1 and a zero-filled photo of 1000(i+1) bytes: apple 1000, pear 2000,
            // plum 3000.
            for (int i = 0; i < names.length; i++)
                run(session, ctx, "INSERT INTO FRUIT VALUES(?, ?, ?)", i + 1, names[i], new ByteArrayInputStream(new byte[1000 * (i + 1)]));

            TdsCursor cursor = new TdsCursor(session, session.createPacketReader(), session.tdsWriter,
                    "SELECT ID, NAME, CAST(OCTET_LENGTH(PHOTO) AS INT) AS PHOTO_BYTES FROM FRUIT WHERE ID > ? ORDER BY ID", true);
            // With ID > 0 all three rows qualify, and they come in ID order.
            cursor.setParameters(0);
            cursor.setFetchSizeLimit(0, 2);
            cursor.openCursor(ctx);
            while (cursor.fetchRow(ctx))
                System.out.println("cursor row: " + Arrays.toString(ctx.columnNames) + " = " + Arrays.toString(ctx.row));
            cursor.closeCursor(ctx);

            // Only the first of the 10000 rows is read before the attention below.
            TdsCursorDataRequest many = send(session, "SELECT X FROM SYSTEM_RANGE(1, 10000)");
            many.fetchRow(ctx);
            System.out.println("first of many rows: " + Arrays.toString(ctx.row) + ", now cancelled");
            new TdsAttentionRequest(session, session.createPacketReader(), session.tdsWriter).sendRequest();
            // The count query runs on the same session, with the reply above left mostly unread.
            run(session, ctx, "SELECT COUNT(*) AS FRUITS FROM FRUIT");
        }
    }

    private static TdsCursorDataRequest send(TdsSession session, String sql, Object... parameters) throws Exception {
        TdsCursorDataRequest request = new TdsCursorDataRequest(session, session.createPacketReader(), session.tdsWriter, sql);
        request.setParameters(parameters);
        request.sendRequest();
        return request;
    }

    /**
     * Prints each row, then ctx.count, which is -1 before any count arrives and otherwise keeps an
     * earlier reply's value when this reply's DONE carries none.
     */
    private static void run(TdsSession session, ExecutionContext ctx, String sql, Object... parameters) throws Exception {
        TdsCursorDataRequest request = send(session, sql, parameters);
        while (request.fetchRow(ctx))
            System.out.println(Arrays.toString(ctx.columnNames) + " = " + Arrays.toString(ctx.row));
        System.out.println(sql + ": count " + ctx.count);
    }
}
