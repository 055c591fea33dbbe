/*
 * Registers itself with BaseDriver on class load and builds connections from a socket and
 * properties.
 */
package com.obvivio.jdbc.sybase;

import com.obvivio.jdbc.sybasebase.BaseDriver;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/*
 * Actuate Jdbc Driver for Sybase JDBC specification
 */
public class SybaseDriver extends BaseDriver {

  private static String footprint = "$Revision: #1 $";

  static {
    // Runs once when the class is loaded, so loading the class is enough to register an instance.
    BaseDriver.registerDriver(new SybaseDriver());
  }

  public static void main (String args[])
  {
    try {
      // Any failure is reported on standard error only, as its message.
      BaseDriver.printVersion(new SybaseDriver());
    } catch (Exception e) {
      System.err.println (e.getMessage());
    }
  }

  @Override
  protected Connection createConnection(Socket socket, Properties info) throws SQLException {
    // Each call creates a new connection over the given socket.
    return new SybaseImplConnection(socket, info);
  }
}
