package com.obvivio.jdbc.extensions;

/*
 * The bulk-load interface of a connection, got through DDBulkLoadFactory.
 */
public interface DDBulkLoad {
}
