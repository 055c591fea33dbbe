/*
 * Sends a packet-type-6 message with no body. While holding the session lock it selects the type,
 * ends the message and raises the lock's counter. A UtilityException is rethrown as the mapped
 * SQLException.
 */
package com.obvivio.jdbc.sybase.tds;

import com.obvivio.sybaseutil.UtilityException;

import java.sql.SQLException;

public class TdsAttentionRequest extends TdsRequest {

    private static String footprint = "$Revision: #1 $";

    public TdsAttentionRequest(TdsSession session, com.obvivio.sybaseutil.DataBuffer packetReader, com.obvivio.sybaseutil.DataWriter tdsWriter) {
        super(session, packetReader, tdsWriter, 6);
    }

    @Override
    public void sendRequest()
            throws SQLException {
        try {
            synchronized (super.session.lock) {
                super.session.selectPacketType(super.packetType);
                super.tdsWriter.endMessage();
                super.session.lock.increment();
            }
        }
        catch (UtilityException _ex) {
            throw session.errorFactory.map(_ex);
        }
    }
}
