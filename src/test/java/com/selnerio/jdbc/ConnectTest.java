package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * Connecting to the stand-in database server through the driver: login (SRP, then the encrypted
 * channel), validity pings, metadata names, close; the URL forms; the --ping command.
 */
class ConnectTest {

    @Test
    void connectPingAndClose() throws Exception {
        java.sql.Connection con = StandIn.connect();
        assertFalse(con.isClosed());
        assertTrue(con.isValid(5));
        assertTrue(con.isValid(0));
        java.sql.DatabaseMetaData meta = con.getMetaData();
        assertEquals("Selnerio SQL Engine", meta.getDatabaseProductName());
        assertEquals("11.02.0000 Selnerio SQL Engine 11.2.0", meta.getDatabaseProductVersion());
        assertEquals("3.42.3 (36950)", meta.getDriverVersion());
        con.close();
        assertTrue(con.isClosed());
        assertFalse(con.isValid(5));
        con.close();
        // closing after the link is lost
        StandIn.Relay relay = new StandIn.Relay();
        con = DriverManager.getConnection("jdbc:selnerio://localhost:" + relay.listener.getLocalPort() + "/DEMO",
                StandIn.USER, StandIn.PASSWORD);
        relay.cut();
        assertFalse(con.isValid(5));
        con.close();
        assertTrue(con.isClosed());
        // closing after the server ended the stream: the end request fails, the connection closes
        relay = new StandIn.Relay();
        con = DriverManager.getConnection("jdbc:selnerio://localhost:" + relay.listener.getLocalPort() + "/DEMO",
                StandIn.USER, StandIn.PASSWORD);
        relay.drop();
        assertThrows(java.sql.SQLException.class, con::close);
        assertTrue(con.isClosed());
    }

    @Test
    void everyUrlFormConnects() throws Exception {
        String server = "//localhost:" + StandIn.port() + "/";
        for (String url : new String[] { "jdbc:selnerio://SYSADM:sysadm@localhost:" + StandIn.port() + "/DEMO",
                                         "jdbc:selnerio:" + server + "TEST?user=guest&password=guest",
                                         "jdbc:selnerio:tcp:" + server + "demo?user=SYSADM&password=sysadm" }) {
            try (java.sql.Connection con = DriverManager.getConnection(url)) {
                assertTrue(con.isValid(5), url);
            }
        }
    }

    @Test
    void pingCommandPrintsTheProductAndTenPings() throws Exception {
        String out = CommandLineTest.run("--ping=jdbc:selnerio://SYSADM:sysadm@localhost:" + StandIn.port() + "/DEMO");
        assertTrue(out.contains("getDatabaseProductName():    Selnerio SQL Engine"), out);
        assertTrue(out.contains("getDatabaseProductVersion(): 11.02.0000 Selnerio SQL Engine 11.2.0"), out);
        assertTrue(out.matches("(?s).*\n  9 +\\d+ ms\r?\navg +\\d+ ms +min +\\d+ ms +max +\\d+ ms\\s*"), out);
    }
}
