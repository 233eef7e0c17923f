package com.selnerio.jdbc;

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
}
