/*
 * Sends one packet-type-15 message carrying token 33, a parameter flag, the encoded cursor name
 * and, if present, the parameter formats and values. It then starts reading the response, and a
 * UtilityException becomes the mapped SQLException.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.sybaseutil.UtilityException;

import java.sql.SQLException;

public class TdsCursorDataRequest extends TdsRequest {

	private static String footprint = "$Revision: #1 $";
	String cursorName;

	public TdsCursorDataRequest(TdsSession session, com.obvivio.sybaseutil.DataBuffer packetReader,
			com.obvivio.sybaseutil.DataWriter tdsWriter, String cursorName) {
		super(session, packetReader, tdsWriter, 15);
		this.cursorName = cursorName;
	}

	@Override
	public void sendRequest() throws SQLException {
		try {
			int[] length = new int[1];
			byte buffer[] = tdsWriter.getConverter().encode(cursorName, length);
			int len = length[0];
			beginRequest();
			synchronized (session.lock) {
				// The base request's send step runs first inside the lock, and the type is then
				// selected again so that this token goes out as type 15.
				super.sendRequest();
				session.selectPacketType(super.packetType);
				tdsWriter.writeByte(33);
				// The length counts the flag byte plus the name bytes.
				tdsWriter.writeInt(len + 1);
				tdsWriter.writeByte(hasParameters() ? 1 : 0);
				tdsWriter.writeBytes(buffer, 0, len);
				if (hasParameters()) {
					writeParameterFormats();
					writeParameterValues();
				}
				tdsWriter.endMessage();
			}
			packetReader.startResponse();
		} catch (UtilityException _ex) {
			throw session.errorFactory.map(_ex);
		}
	}
}
