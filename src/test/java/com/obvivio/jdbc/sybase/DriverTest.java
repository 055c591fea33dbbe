/*
 * Checks the driver from outside: that loading registers it and its main prints name and version,
 * that a connection takes its charset from properties and closes its socket, and that the
 * bulk-load factory accepts only an open connection of this driver. Connections come from a helper
 * in the tds package.
 */
package com.obvivio.jdbc.sybase;

import com.obvivio.jdbc.extensions.DDBulkLoadFactory;
import com.obvivio.jdbc.sybase.tds.StandIn;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DriverTest {

    @Test
    void loadingRegistersTheDriverAndMainPrintsItsNameAndVersion() throws Exception {
        // Port 1 is never dialled: getDriver only asks each driver whether it accepts the URL.
        assertInstanceOf(SybaseDriver.class, DriverManager.getDriver("jdbc:obvivio:sybase://localhost:1"));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SybaseDriver.main(new String[0]);
        } finally {
            // System.out is restored even when main throws, so later tests print normally.
            System.setOut(out);
        }
        // The class name plus getMajorVersion and getMinorVersion, 1 and 0.
        assertEquals("com.obvivio.jdbc.sybase.SybaseDriver 1.0", printed.toString().trim());
    }

    @Test
    void connectsInTheGivenCharsetOrAsciiAndCloses() throws Exception {
        Properties props = new Properties();
        props.setProperty("charset", "UTF-8");
        Connection conn = StandIn.connect(props);
        SybaseImplConnection connection = (SybaseImplConnection) conn;
        assertEquals("UTF-8", connection.activeCharsetName);
        // é encodes to 2 bytes in UTF-8.
        assertEquals(2, connection.session.charset.encode("\u00e9", new int[1]).length);
        conn.close();
        assertTrue(conn.isClosed());

        SybaseImplConnection ascii = (SybaseImplConnection) StandIn.connect(new Properties());
        // Without the charset property, é encodes as a single ?, as in ASCII.
        assertArrayEquals("?".getBytes(), ascii.session.charset.encode("\u00e9", new int[1]));
        ascii.close();

        props.setProperty("charset", "NO-SUCH-CHARSET");
        // An unknown charset fails the connect with state 08001.
        assertEquals("08001", assertThrows(SQLException.class, () -> StandIn.connect(props)).getSQLState());
    }

    @Test
    void bulkLoadIsGivenForAnOpenConnectionOnly() throws Exception {
        Connection conn = StandIn.connect(new Properties());
        assertNotNull(DDBulkLoadFactory.getInstance(conn));
        conn.close();
        assertRefused("The connection is closed.", conn);
        assertRefused("The connection is null.", null);
        // A connection from another driver, an in-memory database, must be refused too.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:foreign")) {
            assertRefused("The connection type is not supported.", h2);
        }
    }

    private static void assertRefused(String message, Connection conn) {
        SQLException ex = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(conn));
        assertEquals(message, ex.getMessage());
        assertEquals("HY000", ex.getSQLState());
    }
}
