package com.obvivio.sybaseutil;

import java.net.Socket;
import java.sql.DriverManager;

/**
 * Writes one line per packet start to the JDBC log writer, when the application set one.
 */
public class PacketTracer {

    public static void trace(Socket socket, int position, String text, boolean sending) {
        DriverManager.println(socket + ": " + text + " at " + position);
    }
}
