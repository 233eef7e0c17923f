// The stand-in for the Selnerio SQL database server, which can't be had here: the cancel of a
// request while it runs.
package com.selnerio.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.locks.LockSupport;

/**
 * Watches the socket while a statement runs. The client sends nothing but the 8-byte cancel
 * packet (length 8, type -184, always in clear) until it has its reply, so any 8 bytes that arrive
 * meanwhile are read here; a cancel stops the session's H2 statement through CANCEL_SESSION from
 * a connection of its own, and H2's "statement was canceled" becomes the reply's status.
 */
final class CancelWatch extends Thread {
    private final InputStream in;
    private final StandinServer server;
    private final String database, user;
    private final int h2Session;
    private volatile boolean done;

    CancelWatch(InputStream in, StandinServer server, String database, String user, int h2Session) {
        super("stand-in cancel watch");
        setDaemon(true);
        this.in = in;
        this.server = server;
        this.database = database;
        this.user = user;
        this.h2Session = h2Session;
        start();
    }

    /** The H2 session id of db, which CANCEL_SESSION takes. */
    static int sessionId(Connection db) throws SQLException {
        try (java.sql.Statement st = db.createStatement(); java.sql.ResultSet rs = st.executeQuery("CALL SESSION_ID()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Override
    public void run() {
        byte[] packet = new byte[8];
        try {
            while (!done) {
                if (in.available() < 8) {
                    LockSupport.parkNanos(10_000_000L);
                    continue;
                }
                new DataInputStream(in).readFully(packet);
                if (ByteBuffer.wrap(packet).getInt(4) == Session.CANCEL) {
                    try (Connection c = server.connect(database, user);
                         PreparedStatement cancel = c.prepareStatement("CALL CANCEL_SESSION(?)")) {
                        cancel.setInt(1, h2Session);
                        cancel.execute();
                    }
                }
            }
        } catch (IOException | SQLException e) {
            // the request ends as it will; the session notices a broken socket itself
        }
    }

    /** Stops watching before the reply goes out; a later cancel is left for the session to skip. */
    void finish() {
        done = true;
        LockSupport.unpark(this);
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
