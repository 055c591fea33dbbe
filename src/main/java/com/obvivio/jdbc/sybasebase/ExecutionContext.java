package com.obvivio.jdbc.sybasebase;

/**
 * What a request hands its results to: the column names of the last row format, the values of
 * the current row (null when none), and the count of the last DONE that carried one.
 */
public class ExecutionContext {

    public String[] columnNames;
    public Object[] row;
    public int count = -1;
}
