package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Session features through the driver against the stand-in: statistics and performance counters,
 * explain texts, callbacks, program idents (as SQL, as connect properties and through the statement's
 * calls), the login extras, the trace socket and DriverManager's log writer.
 */
class SessionFeaturesTest {

    static java.sql.Connection connect(String database, String... properties) throws Exception {
        Properties info = new Properties();
        info.setProperty("user", StandIn.USER);
        info.setProperty("password", StandIn.PASSWORD);
        for (int i = 0; i < properties.length; i += 2)
            info.setProperty(properties[i], properties[i + 1]);
        return DriverManager.getConnection(StandIn.url(database), info);
    }

    static void assertCode(int code, Exception e) {
        assertEquals(code, ((SQLException) e).getErrorCode(), e.getMessage());
    }

    @Test
    void statisticsGiveTheIntervalBetweenTwoCalls() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            Connection c = (Connection) con;
            assertTrue(c.getClientStatistics().toString().contains("Total requests: "));
            Statistics first = c.getStatistics();
            assertTrue(first.getTableOperations() >= 0);
            assertTrue(first.toString().startsWith("Start date:"));
            for (int i = 0; i < 3; i++)
                st.executeUpdate("create table if not exists SF_STATS (id int)");
            Thread.sleep(1100);
            Statistics interval = c.getStatistics();
            assertEquals(3, interval.getTableOperations());
            assertTrue(interval.getSequentialWrites() >= 3);
            assertTrue(interval.toString().matches("(?s)Interval: +[1-9]\\d* seconds.*"), interval.toString());
            assertTrue(interval.toString().contains("Server table operations: 3"));
        }
    }

    @Test
    void perfReturnsEachMeasurementAndATimestamp() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.executeUpdate("create table if not exists SF_STATS (id int)");
            Object[] perf = ((Connection) con).getPerf(new int[] { 1, 3, 9 });
            assertEquals(4, perf.length);
            assertEquals(1, perf[0]);
            int[] both = (int[]) perf[1];
            assertEquals(2, both.length);
            assertEquals(1, both[0]);
            assertNull(perf[2]);
            assertTrue(((String) perf[3]).matches("20\\d{14}"), (String) perf[3]);
        }
    }

    @Test
    void explainTextOnAServerTypeThatGivesIt() throws Exception {
        try (java.sql.Connection con = connect("XP"); java.sql.Statement st = con.createStatement()) {
            ((Connection) con).setExplain(Connection.EXPLAIN_XML);
            try (ResultSet rs = st.executeQuery("select x from system_range(1, 3)")) {
                assertTrue(rs.next());
            }
            assertTrue(((Statement) st).getExplainText().contains("SYSTEM_RANGE"));
            // Without explain the description carries no text.
            ((Connection) con).setExplain(Connection.EXPLAIN_NONE);
            st.executeQuery("select x from system_range(1, 3)").close();
            assertCode(-22102, assertThrows(SQLException.class, ((Statement) st)::getExplainText));
        }
    }

    @Test
    void explainRefusedOnAFullEngine() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            Connection c = (Connection) con;
            assertCode(-22099, assertThrows(SQLException.class, () -> c.setExplain(Connection.EXPLAIN_XML)));
            c.setExplain(Connection.EXPLAIN_NONE);
            st.executeQuery("select 1").close();
            assertCode(-22099, assertThrows(SQLException.class, ((Statement) st)::getExplainText));
        }
    }

    /** Callbacks of a prepared execution: only registered names fire, NULL arguments kept, until unregistered. */
    @Test
    void callbackFiredFromAPreparedExecutionUntilUnregistered() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.executeUpdate("create table if not exists SF_CALLBACK (s varchar(20))");
            List<String[]> fired = new ArrayList<>();
            Connection c = (Connection) con;
            c.registerCallback("stock", fired::add);
            try (java.sql.PreparedStatement ps = con.prepareStatement(
                    "insert into SF_CALLBACK values (callback('other', 'x')), (callback('stock', '\u00c5\u20ac', cast(null as varchar)))")) {
                assertEquals(2, ps.executeUpdate());
                assertEquals(1, fired.size());
                assertArrayEquals(new String[] {"\u00c5\u20ac", null}, fired.get(0));
                c.unregisterCallback("stock");
                assertEquals(2, ps.executeUpdate());
                assertEquals(1, fired.size());
            }
        }
    }

    @Test
    void enterAndLeaveAsSql() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.execute("enter 'payroll' using 'secret'");
            java.sql.PreparedStatement ps = con.prepareStatement("select x from system_range(1, 2)");
            st.execute("leave");
            // A statement prepared inside the ident is closed when the ident is left.
            SQLException closed = assertThrows(SQLException.class, ps::executeQuery);
            assertCode(-22088, closed);
            try (ResultSet rs = st.executeQuery("select 1")) {
                assertTrue(rs.next());
            }
            assertCode(-14006, assertThrows(SQLException.class, () -> st.execute("enter 'payroll' using 'wrong'")));
            assertCode(-11005, assertThrows(SQLException.class, () -> st.execute("leave")));
            java.sql.PreparedStatement enter = con.prepareStatement("enter ? using ?");
            enter.setString(1, "payroll");
            enter.setString(2, "secret");
            enter.execute();
            st.execute("leave");
            // One name given, the other a marker.
            for (String[] half : new String[][] {{"enter 'payroll' using ?", "secret"}, {"enter ? using 'secret'", "payroll"}}) {
                enter = con.prepareStatement(half[0]);
                enter.setString(1, half[1]);
                enter.execute();
                st.execute("leave");
            }
        }
    }

    @Test
    void programIdentAsConnectProperties() throws Exception {
        try (java.sql.Connection con = connect("DEMO", "program", "payroll", "programpwd", "secret")) {
            assertTrue(con.isValid(5));
        }
        assertCode(-22101, assertThrows(SQLException.class,
                () -> connect("DEMO", "program", "payroll", "programpwd", "nope")));
    }

    @Test
    void statementRefusesCloseInsideALeftIdentUntilEnteredAgain() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            Statement st = (Statement) con.createStatement();
            st.leaveProgramIdent(true);
            assertCode(-22071, assertThrows(SQLException.class, st::close));
            st.enterProgramIdent(0);
            st.close();
            assertTrue(st.isClosed());
        }
    }

    @Test
    void loginExtrasAreCarried() throws Exception {
        try (java.sql.Connection con = connect("DEMO", "VAR", "5", "VAC", "7", "simtim", "20240315120000",
                "compatibility", "sqlite")) {
            assertTrue(con.isValid(5));
        }
        try (java.sql.Connection con = connect("DEMO", "simtim", "2024031512000000")) {
            assertTrue(con.isValid(5));
        }
        assertCode(-22011, assertThrows(SQLException.class, () -> connect("DEMO", "VAR", "5")));
        assertCode(-22119, assertThrows(SQLException.class, () -> connect("DEMO", "simtim", "2024XX15120000")));
    }

    @Test
    void logWriterReceivesTheClientStatisticsOnClose() throws Exception {
        StringWriter log = new StringWriter();
        DriverManager.setLogWriter(new PrintWriter(log, true));
        try {
            StandIn.connect().close();
        } finally {
            DriverManager.setLogWriter(null);
        }
        assertTrue(log.toString().contains("Total requests: "), log.toString());
    }

    @Test
    void finalizeTraceReachesTheErrorWriter() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintWriter saved = DebugLog.errorWriter;
        boolean trace = DebugLog.finalizeTrace;
        DebugLog.errorWriter = new PrintWriter(err);
        DebugLog.finalizeTrace = true;
        try {
            StandIn.connect();
            for (int i = 0; i < 50 && err.size() == 0; i++) {
                System.gc();
                System.runFinalization();
            }
        } finally {
            DebugLog.finalizeTrace = trace;
            DebugLog.errorWriter = saved;
        }
        assertTrue(err.toString().contains(" is finalized"), err.toString());
    }

    @Test
    void traceSocketWriterSendsToAListener() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PrintWriter trace = new PrintWriter(new SocketWriter("socket://localhost:" + listener.getLocalPort()));
            try (Socket client = listener.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                trace.println("traced line");
                trace.flush();
                assertEquals("traced line", in.readLine());
                trace.close();
                assertNull(in.readLine());
            }
        }
    }
}
