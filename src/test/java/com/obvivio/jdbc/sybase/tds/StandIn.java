package com.obvivio.jdbc.sybase.tds;

import com.obvivio.jdbc.sybase.SybaseImplConnection;
import standin.TdsStandInServer;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Connections of the tests: to the stand-in server, started once, or to a plain socket.
 */
public class StandIn {

    private static int port;

    public static synchronized Connection connect(Properties props) throws Exception {
        if (port == 0)
            port = TdsStandInServer.start();
        return DriverManager.getConnection("jdbc:obvivio:sybase://localhost:" + port, props);
    }

    public static TdsSession session() throws Exception {
        return ((SybaseImplConnection) connect(new Properties())).session;
    }

    // The session of a connection to a plain socket, whose accepted peer reads what is sent.
    static TdsSession rawSession(ServerSocket server) throws Exception {
        return ((SybaseImplConnection) DriverManager.getConnection("jdbc:obvivio:sybase://localhost:" + server.getLocalPort(), new Properties())).session;
    }

    static TdsCursorDataRequest send(TdsSession session, String sql, Object... parameters) throws Exception {
        TdsCursorDataRequest request = new TdsCursorDataRequest(session, session.createPacketReader(), session.tdsWriter, sql);
        request.setParameters(parameters);
        request.sendRequest();
        return request;
    }
}
