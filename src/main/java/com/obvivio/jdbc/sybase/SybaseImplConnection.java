package com.obvivio.jdbc.sybase;

import com.obvivio.jdbc.sybase.tds.TdsSession;
import com.obvivio.jdbc.sybasebase.BaseImplConnection;
import com.obvivio.jdbc.sybasebase.ExceptionMapper;

import java.io.IOException;
import java.net.Socket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A connection over one socket and its TdsSession. Property charset names the Java charset of the
 * session.
 */
public class SybaseImplConnection extends BaseImplConnection {

    public String charsetName;
    public String activeCharsetName;
    public int readerOptions;
    public TdsSession session;

    public SybaseImplConnection(Socket socket, Properties info) throws SQLException {
        super(info);
        charsetName = info.getProperty("charset");
        try {
            // Packets are traced only when the application set a JDBC log writer.
            session = new TdsSession(socket, DriverManager.getLogWriter() != null, new ExceptionMapper(), this, true);
        } catch (SQLException ex) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw ex;
        }
    }

    @Override
    public void close() {
        session.closeSocket();
    }

    @Override
    public boolean isClosed() {
        return session.getSocket().isClosed();
    }
}
