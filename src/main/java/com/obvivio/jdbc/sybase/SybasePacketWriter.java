/*
 * Frames outgoing data into 512-byte packets on top of PacketOutputBuffer, each opened by an
 * eight-byte header. writeHeader records where the status byte sits, finishPacket patches the true
 * length into a short packet, and sendPacket sets the status byte to 1 before the superclass
 * sends. The type given to setPacketType is read each time a header is written.
 */
package com.obvivio.jdbc.sybase;

import com.obvivio.sybaseutil.PacketTracer;
import com.obvivio.sybaseutil.UtilityException;
import com.obvivio.sybaseutil.PacketOutputBuffer;

import java.net.Socket;

public class SybasePacketWriter extends PacketOutputBuffer {

    private static String footprint = "$Revision: #1 $";
    private int packetType;
    private static int packetSize = 512;
    int statusPosition;
    public Socket socket; // debug

    public SybasePacketWriter(com.obvivio.sybaseutil.PositionedOutput targetStream, Socket socket, boolean sessionPlainText) {
        super(targetStream, packetSize, sessionPlainText);
        this.socket = socket;
    }

    public void setPacketType(int type) {
        packetType = type;
    }

    @Override
    protected void writeHeader()
        throws UtilityException {
        if (socket != null)
            PacketTracer.trace(socket, super.target.getPosition(), "Start of Packet", true);
        // After a type-2 message has produced a packet, its later packets are typed 15.
        if (packetType == 2 && super.packetCount >= 1)
            putByte(15);
        else
            putByte(packetType);
        // statusPosition is the offset just after the type byte. finishPacket patches at +1 and
        // sendPacket patches at +0.
        statusPosition = super.target.getPosition();
        putByte(0);
        putShort(super.capacity);
        putShort(0);
        putByte(1);
        putByte(0);
        // The header bytes are type, status, a two-byte length, a two-byte zero, then 1 and 0.
        // Counting them in position makes the length patched by finishPacket include the header.
        super.position += 8;
    }

    // Goes back to the header of the current packet and patches in its real length.
    @Override
    public void finishPacket(boolean isFinalSegment)
        throws UtilityException {
        // A full packet keeps the capacity that writeHeader wrote as its length.
        if (super.position < super.capacity) {
            super.target.setPosition(statusPosition + 1);
            putShort(super.position);
            super.target.setPosition(Integer.MAX_VALUE);
        }
    }

    @Override
    public void sendPacket()
        throws UtilityException {
        // A type 6 message may have no body (TdsAttentionRequest writes none), so a header is
        // written here to give the status patch a target.
        if (packetType == 6)
            writeHeader();
        super.target.setPosition(statusPosition);
        putByte(1);
        super.sendPacket();
    }

}
