/*
 * Opens a plain socket for a JDBC URL and hands it to a subclass, which builds the connection, so
 * all protocol work lives in createConnection. The other methods answer DriverManager with fixed
 * values, version 1.0 included.
 */
package com.obvivio.jdbc.sybasebase;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts URLs of the form jdbc:obvivio:sybase://HOST:PORT and opens a socket to HOST:PORT.
 */
public abstract class BaseDriver implements Driver {

    private static final String URL_PREFIX = "jdbc:obvivio:sybase://";

    // Registers the driver with DriverManager.
    public static void registerDriver(Driver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (SQLException ex) {
            // The checked SQLException becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    // Prints the driver's name and version.
    public static void printVersion(Driver driver) {
        System.out.println(driver.getClass().getName() + " " + driver.getMajorVersion() + "." + driver.getMinorVersion());
    }

    protected abstract Connection createConnection(Socket socket, Properties info) throws SQLException;

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for another URL lets DriverManager try its other drivers.
        if (!acceptsURL(url))
            return null;
        // For the prefix followed by localhost:5000, this gives host localhost and port 5000.
        String[] hostPort = url.substring(URL_PREFIX.length()).split(":");
        Socket socket;
        try {
            socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
        } catch (IOException ex) {
            // 08001 marks a connection that could not be made; the IOException stays as the cause.
            throw new SQLException(ex.getMessage(), "08001", ex);
        }
        // From here the subclass owns the socket.
        return createConnection(socket, info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // No properties are described, not even the ones a connection reads.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
