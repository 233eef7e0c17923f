/*
 * Checks the native connector that goes through the mimcomm JNI library. The first test starts a
 * child JVM with the --mimcomm option twice, once with this JVM's java.library.path and once
 * without it, and reads what is printed. The other two tests open connections through
 * DriverManager: a nativeudp URL that cannot connect, and a nativetcp URL that runs a query on the
 * StandIn server.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The native connector through the stand-in mimcomm library, which the build puts on
 * java.library.path (pom.xml, surefire argLine).
 */
class NativeConnectionTest {

    @Test
    void mimcommOptionReportsWhetherTheLibraryLoads() throws Exception {
        // Passes the test JVM's own library path on to the child, so the library can be found
        // there; the second run leaves it out, so loading fails with UnsatisfiedLinkError.
        String path = "-Djava.library.path=" + System.getProperty("java.library.path");
        String out = CommandLineTest.run(List.of(path), "--mimcomm");
        assertTrue(out.contains("The mimcomm JNI library was loaded"), out);
        out = CommandLineTest.run("--mimcomm");
        assertTrue(out.contains("The mimcomm JNI library could not be loaded: java.lang.UnsatisfiedLinkError"), out);
    }

    @Test
    void aProtocolTheLibraryDoesNotServeCannotConnect() throws Exception {
        // The connection fails with -22017, the same code as a port where nothing listens, and the
        // library's own failure is kept as the cause.
        SQLException e = assertThrows(SQLException.class,
            () -> DriverManager.getConnection("jdbc:selnerio:nativeudp://localhost:1360/DB", "u", "p"));
        assertEquals(-22017, e.getErrorCode(), e.toString());
        assertTrue(e.getCause().getMessage().contains("mimcomm open failed"), e.getCause().toString());
    }

    @Test
    void nativeTcpReachesTheServerThroughTheLibrary() throws Exception {
        // Same host, port and database as the other tests, reached through the nativetcp protocol
        // instead.
        String url = "jdbc:selnerio:nativetcp://localhost:" + StandIn.port() + "/" + StandIn.DATABASE;
        try (java.sql.Connection con = DriverManager.getConnection(url, StandIn.USER, StandIn.PASSWORD);
             java.sql.Statement st = con.createStatement();
             java.sql.ResultSet rs = st.executeQuery("SELECT 6 * 7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            // The argument is the timeout in seconds, and the connection must still answer after
            // the query.
            assertTrue(con.isValid(5));
        }
    }
}
