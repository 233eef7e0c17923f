package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Connecting fails with the driver's code, SQLSTATE and text: a wrong password or user (the
 * server's login failure, fetched with request 120), an unknown database (the server's status on
 * the name request), no database name, and a port where nothing listens.
 */
class LoginErrorsTest {

    static void fails(int code, String state, String message, String url, String user, String password) {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, user, password));
        assertEquals(code, e.getErrorCode(), e.toString());
        assertEquals(state, e.getSQLState(), e.toString());
        assertEquals(message, e.getMessage());
    }

    @Test
    void wrongPasswordOrUser() throws Exception {
        String login = "Login failure: wrong user name or password";
        fails(-14006, "28000", login, StandIn.url("DEMO"), StandIn.USER, "wrong");
        fails(-14006, "28000", login, StandIn.url("DEMO"), "nobody", StandIn.PASSWORD);
        // still usable after a failed login
        StandIn.connect().close();
    }

    @Test
    void unknownOrMissingDatabase() throws Exception {
        fails(-18901, "08004", "Database NODB does not exist on host localhost", StandIn.url("NODB"), StandIn.USER, StandIn.PASSWORD);
        String url = StandIn.url("");
        fails(-22091, "08001", "No database name was specified for " + url, url, StandIn.USER, StandIn.PASSWORD);
    }

    @Test
    void portWhereNothingListens() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        fails(-22017, "08001", "Cannot connect to database DEMO on host localhost port " + port,
                "jdbc:selnerio://localhost:" + port + "/DEMO", StandIn.USER, StandIn.PASSWORD);
    }
}
