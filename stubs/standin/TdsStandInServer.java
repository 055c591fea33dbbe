/*
 * Stand-in for a Sybase server, which cannot be had here; the tests start it themselves and a
 * person starts it with TdsStandInServer PORT. It speaks the part of TDS 5.0 that the driver
 * writes and reads (LANGUAGE, cursors, parameters, attention) and runs each SQL text in an
 * in-memory H2 database shared by its connections. Every row and count comes from H2; an H2 error
 * is answered with EED and DONE status 0x2. Text is sent as ISO-8859-1 bytes, so any client
 * charset comes back as it was sent.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class TdsStandInServer {

    private static final Charset TEXT = StandardCharsets.ISO_8859_1;
    private final Socket socket;
    private Connection h2;
    private final Map<Integer, Cursor> cursors = new HashMap<>();
    private int nextCursorId = 1;
    private int[] types;
    private Object[] values;

    private static class Cursor {
        PreparedStatement statement;
        ResultSet rows;
        int fetchSize = 1;
    }

    private TdsStandInServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on port " + server.getLocalPort());
        accept(server);
    }

    // Listens on a free port in the background and returns it.
    public static int start() throws IOException {
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try {
                accept(server);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void accept(ServerSocket server) throws IOException {
        while (true) {
            Thread thread = new Thread(new TdsStandInServer(server.accept())::serve);
            thread.setDaemon(true);
            thread.start();
        }
    }

    // Answers each request message, in order, until the client closes the socket.
    private void serve() {
        try (Socket s = socket; Connection db = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1")) {
            h2 = db;
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] header = new byte[8];
                do {
                    in.readFully(header);
                    message.write(in.readNBytes(((header[2] & 0xff) << 8 | (header[3] & 0xff)) - 8));
                } while ((header[1] & 1) == 0);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(reply);
                if (header[0] == 6)
                    done(out, 0x20, 0);
                else
                    answer(new DataInputStream(new ByteArrayInputStream(message.toByteArray())), out);
                send(reply.toByteArray());
            }
        } catch (EOFException ex) {
            // the client closed the connection
        } catch (IOException | SQLException ex) {
            ex.printStackTrace();
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws IOException, SQLException {
        String sql = null;
        boolean open = false;
        values = new Object[0];
        while (in.available() > 0) {
            int token = in.readUnsignedByte();
            switch (token) {
                case 0x21: // LANGUAGE: length, status, text
                    int length = in.readInt();
                    in.readUnsignedByte();
                    sql = text(in, length - 1);
                    break;
                case 0x86: // CURDECLARE: length, statement name, option, status, text, trailer
                    in.readUnsignedShort();
                    in.skipBytes(in.readUnsignedByte() + 2);
                    sql = text(in, in.readUnsignedShort());
                    in.skipBytes(1);
                    break;
                case 0x23: // CURDECLARE2: as CURDECLARE with 4-byte lengths and a 2-byte trailer
                    in.readInt();
                    in.skipBytes(in.readUnsignedByte() + 2);
                    sql = text(in, in.readInt());
                    in.skipBytes(2);
                    break;
                case 0x84: // CUROPEN: length, cursor id (0: a name follows), status
                    in.readUnsignedShort();
                    if (in.readInt() == 0)
                        in.skipBytes(in.readUnsignedByte());
                    in.skipBytes(1);
                    open = true;
                    break;
                case 0xEC: // PARAMFMT
                    in.readUnsignedShort();
                    types = new int[in.readUnsignedShort()];
                    for (int i = 0; i < types.length; i++) {
                        in.skipBytes(in.readUnsignedByte() + 5);
                        types[i] = in.readUnsignedByte();
                        in.skipBytes(types[i] == 0x26 ? 1 : types[i] == 0x24 ? 3 : 4);
                        in.skipBytes(in.readUnsignedByte());
                    }
                    break;
                case 0xD7: // PARAMS
                    values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        if (types[i] == 0x26)
                            values[i] = in.readUnsignedByte() == 0 ? null : in.readInt();
                        else if (types[i] == 0xAF)
                            values[i] = text(in, in.readInt());
                        else
                            values[i] = blob(in);
                    }
                    break;
                case 0x83: // CURINFO: length, cursor id, command, status, fetch size when status 0x20
                    in.readUnsignedShort();
                    Cursor cursor = cursors.get(in.readInt());
                    in.readUnsignedByte();
                    if ((in.readUnsignedShort() & 0x20) != 0)
                        cursor.fetchSize = in.readInt();
                    done(out, 0, 0);
                    break;
                case 0x82: // CURFETCH: length, cursor id, type
                    in.readUnsignedShort();
                    fetch(cursors.get(in.readInt()), out);
                    in.skipBytes(1);
                    break;
                case 0x80: // CURCLOSE: length, cursor id, option
                    in.readUnsignedShort();
                    cursors.remove(in.readInt()).statement.close();
                    in.skipBytes(1);
                    done(out, 0, 0);
                    break;
                default:
                    throw new IOException("Unknown token " + token);
            }
        }
        if (sql != null && open)
            declare(sql, out);
        else if (sql != null)
            execute(sql, out);
    }

    private static String text(DataInputStream in, int length) throws IOException {
        return new String(in.readNBytes(length), TEXT);
    }

    // Three zero bytes, then chunks of 0x80000000 plus their length, up to an int 0.
    private static byte[] blob(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.skipBytes(3);
        for (int chunk = in.readInt(); chunk != 0; chunk = in.readInt())
            bytes.write(in.readNBytes(chunk & 0x7fffffff));
        return bytes.toByteArray();
    }

    private PreparedStatement prepare(String sql) throws SQLException {
        PreparedStatement statement = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    private void execute(String sql, DataOutputStream out) throws IOException {
        try (PreparedStatement statement = prepare(sql)) {
            if (statement.execute())
                done(out, 0x10, rows(statement.getResultSet(), Integer.MAX_VALUE, out));
            else
                done(out, 0x10, statement.getUpdateCount());
        } catch (SQLException ex) {
            error(ex, out);
        }
    }

    // The statement is prepared here, so a missing table fails at open; it runs at the first fetch.
    private void declare(String sql, DataOutputStream out) throws IOException {
        try {
            Cursor cursor = new Cursor();
            cursor.statement = prepare(sql);
            cursors.put(nextCursorId, cursor);
            out.writeByte(0x83);
            out.writeShort(7);
            out.writeInt(nextCursorId++);
            out.writeByte(1);
            out.writeShort(0);
            done(out, 0, 0);
        } catch (SQLException ex) {
            error(ex, out);
        }
    }

    // The reply to the first fetch starts with a length byte, here of no bytes.
    private void fetch(Cursor cursor, DataOutputStream out) throws IOException {
        try {
            if (cursor.rows == null) {
                out.writeByte(0);
                cursor.rows = cursor.statement.executeQuery();
            }
            done(out, 0x10, rows(cursor.rows, cursor.fetchSize, out));
        } catch (SQLException ex) {
            error(ex, out);
        }
    }

    // ROWFMT, then up to max ROWs: INTEGER columns as INTN, all others as LONGCHAR text.
    private static int rows(ResultSet rows, int max, DataOutputStream out) throws IOException, SQLException {
        ResultSetMetaData meta = rows.getMetaData();
        int columns = meta.getColumnCount();
        ByteArrayOutputStream format = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(format);
        f.writeShort(columns);
        for (int i = 1; i <= columns; i++) {
            writeString(f, 1, meta.getColumnLabel(i));
            f.writeByte(0);
            f.writeInt(0);
            if (meta.getColumnType(i) == Types.INTEGER) {
                f.writeByte(0x26);
                f.writeByte(4);
            } else {
                f.writeByte(0xAF);
                f.writeInt(Integer.MAX_VALUE);
            }
            f.writeByte(0);
        }
        writeToken(out, 0xEE, format);
        int count = 0;
        for (; count < max && rows.next(); count++) {
            out.writeByte(0xD1);
            for (int i = 1; i <= columns; i++) {
                Object value = rows.getObject(i);
                if (meta.getColumnType(i) != Types.INTEGER) {
                    writeString(out, 4, value == null ? "" : rows.getString(i));
                } else if (value == null) {
                    out.writeByte(0);
                } else {
                    out.writeByte(4);
                    out.writeInt((Integer) value);
                }
            }
        }
        return count;
    }

    private static void error(SQLException ex, DataOutputStream out) throws IOException {
        ByteArrayOutputStream eed = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(eed);
        e.writeInt(ex.getErrorCode());
        e.writeByte(1);
        e.writeByte(16);
        writeString(e, 1, ex.getSQLState());
        e.writeByte(0);
        e.writeShort(0);
        writeString(e, 2, ex.getMessage());
        writeString(e, 1, "standin");
        writeString(e, 1, "");
        e.writeShort(0);
        writeToken(out, 0xE5, eed);
        done(out, 0x2, 0);
    }

    // The byte count in 1, 2 or 4 bytes, then the bytes.
    private static void writeString(DataOutputStream out, int countSize, String s) throws IOException {
        byte[] b = s.getBytes(TEXT);
        if (countSize == 1)
            out.writeByte(b.length);
        else if (countSize == 2)
            out.writeShort(b.length);
        else
            out.writeInt(b.length);
        out.write(b);
    }

    private static void writeToken(DataOutputStream out, int token, ByteArrayOutputStream body) throws IOException {
        out.writeByte(token);
        out.writeShort(body.size());
        body.writeTo(out);
    }

    private static void done(DataOutputStream out, int status, int count) throws IOException {
        out.writeByte(0xFD);
        out.writeShort(status);
        out.writeShort(0);
        out.writeInt(count);
    }

    // Reply packets: type 4, status 1 on the last, a length that includes the 8-byte header.
    private void send(byte[] reply) throws IOException {
        int off = 0;
        int number = 1;
        do {
            int length = Math.min(504, reply.length - off);
            byte[] packet = new byte[length + 8];
            packet[0] = 4;
            packet[1] = (byte) (off + length == reply.length ? 1 : 0);
            packet[2] = (byte) ((length + 8) >> 8);
            packet[3] = (byte) (length + 8);
            packet[6] = (byte) number++;
            System.arraycopy(reply, off, packet, 8, length);
            socket.getOutputStream().write(packet);
            off += length;
        } while (off < reply.length);
    }
}
