package com.selnerio.jdbc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.DriverManager;

import com.selnerio.standin.StandinServer;

/**
 * The stand-in database server for the tests: started once, in-process on a free port, with the
 * settings in stubs/standin.properties (database DEMO, user SYSADM with password sysadm).
 */
final class StandIn {
    static final String DATABASE = "DEMO";
    static final String USER = "SYSADM";
    static final String PASSWORD = "sysadm";
    private static StandinServer server;

    /** The port of the running stand-in, started on first use. */
    static synchronized int port() throws Exception {
        if (server == null)
            server = StandinServer.start(0, StandinServer.loadSettings("stubs/standin.properties"));
        return server.getPort();
    }

    /** jdbc:selnerio://localhost:port/database */
    static String url(String database) throws Exception {
        return "jdbc:selnerio://localhost:" + port() + "/" + database;
    }

    /** A connection to DEMO as SYSADM, made as a user makes it. */
    static java.sql.Connection connect() throws Exception {
        return DriverManager.getConnection(url(DATABASE), USER, PASSWORD);
    }

    /** Relays one connection on its own port to the stand-in; cut() breaks the link under it. */
    static final class Relay extends Thread {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        private volatile Socket client;

        Relay() throws IOException {
            setDaemon(true);
            start();
        }

        public void run() {
            try (Socket c = listener.accept(); Socket s = new Socket(InetAddress.getLoopbackAddress(), port())) {
                client = c;
                Thread back = new Thread(() -> {
                    try {
                        s.getInputStream().transferTo(c.getOutputStream());
                    } catch (IOException e) {
                        // the link is cut
                    }
                });
                back.setDaemon(true);
                back.start();
                c.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception e) {
                // the link is cut
            }
        }

        /** Ends the stream to the driver, as a server does that drops the link. */
        void drop() throws Exception {
            client.shutdownOutput();
            Thread.sleep(100);
        }

        /** Resets the driver's end of the link, so its next send fails. */
        void cut() throws Exception {
            client.setSoLinger(true, 0);
            client.close();
            Thread.sleep(100);
        }
    }
}
