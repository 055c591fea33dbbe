package com.obvivio.jdbc.extensions;

import com.obvivio.jdbc.base.BaseConnectionInternal;
import com.obvivio.jdbc.sybasebase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/*
 * Gets a DDBulkLoad interface to a Connection
 */

public final class DDBulkLoadFactory {

  /*
   * Creates a new instance
   *
   * @param connection Connection on which to create interface
   */
  public static final DDBulkLoad getInstance(
    Connection connection
  ) throws SQLException {

    // Zero means every check passed. Null is tested first so isClosed is never called on null, and
    // a closed connection is reported before its type.
    int error = 0;

    // message ids: null connection, closed connection, unsupported connection type
    if (connection == null) {
      error = 6164;
    } else if (connection.isClosed()) {
      error = 6166;
    } else if (!(connection instanceof BaseConnectionInternal)) {
      error = 6165;
    }

    if (error == 0) {
      // Only reached for an open BaseConnectionInternal, so this cast cannot fail.
      BaseConnectionInternal connInternal = (BaseConnectionInternal) connection;
      return connInternal.getBulkLoad();
    } else {
      BaseMessages errmsgs = new BaseMessages();
      throw new SQLException(
        errmsgs.getMessage(error, null, false),
        "HY000");
    }
  }
}
