/*
 * Holds only a static revision string; instances carry no state.
 */
package com.obvivio.jdbc.sybase.tds;

public class TdsRevisionMarker {

	private static String footprint = "$Revision: #2 $";

	public TdsRevisionMarker() {}
}
