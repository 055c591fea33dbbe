package com.obvivio.jdbc.sybasebase;

import com.obvivio.sybaseutil.UtilityException;

import java.sql.SQLException;

/**
 * Turns utility-layer failures into SQLExceptions.
 */
public class ExceptionMapper {

    // A failure of the connection itself.
    public SQLException map(UtilityException ex) {
        return mapWithState(ex, "08S01");
    }

    public SQLException mapWithState(UtilityException ex, String state) {
        return new SQLException(ex.getMessage(), state, ex);
    }

    public SQLException remap(SQLException ex) {
        return ex;
    }
}
