package com.obvivio.jdbc.base;

import com.obvivio.jdbc.extensions.DDBulkLoad;

public interface BaseConnectionInternal {

    // Returns the bulk-load interface of this connection.
    DDBulkLoad getBulkLoad() throws java.sql.SQLException;
}
