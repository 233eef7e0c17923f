package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transactions and session settings through the driver against the stand-in: autocommit, commit
 * and rollback seen from a second connection, startTransaction and their SQL forms, savepoints,
 * isolation, read-only, holdability; cancel and query timeout of a statement that runs long.
 */
class TransactionsAndSessionTest {

    /** A query that runs about ten seconds in the stand-in, checking for a cancel as it goes. */
    static final String SLOW = "select count(pause(2000000)) from system_range(1, 5000)";

    @BeforeAll
    static void tables() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.executeUpdate("create table if not exists TS_TX (id int)");
            st.executeUpdate("create alias if not exists pause for 'java.util.concurrent.locks.LockSupport.parkNanos'");
        }
    }

    static int count(java.sql.Connection con, int id) throws SQLException {
        try (java.sql.Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from TS_TX where id = " + id)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    static int insert(java.sql.Connection con, int id) throws SQLException {
        try (java.sql.Statement st = con.createStatement()) {
            return st.executeUpdate("insert into TS_TX values (" + id + ")");
        }
    }

    static void assertCode(int code, Exception e) {
        assertEquals(code, ((SQLException) e).getErrorCode(), e.getMessage());
    }

    @Test
    void autoCommitOffRollbackAndCommitSeenFromAnotherConnection() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Connection other = StandIn.connect()) {
            con.setAutoCommit(false);
            assertFalse(con.getAutoCommit());
            insert(con, 1);
            assertEquals(1, count(con, 1));
            assertEquals(0, count(other, 1));
            con.rollback();
            assertEquals(0, count(other, 1));
            assertEquals(0, count(con, 1));
            insert(con, 1);
            con.commit();
            assertEquals(1, count(other, 1));
            // Back to autocommit: each statement is seen at once.
            con.setAutoCommit(true);
            insert(con, 1);
            assertEquals(2, count(other, 1));
        }
    }

    @Test
    void startTransactionHoldsAutocommitUntilCommitOrRollback() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Connection other = StandIn.connect()) {
            Connection c = (Connection) con;
            c.startTransaction();
            assertFalse(con.getAutoCommit());
            insert(con, 2);
            assertEquals(0, count(other, 2));
            con.rollback();
            assertTrue(con.getAutoCommit());
            assertEquals(0, count(other, 2));
            c.startTransaction();
            insert(con, 2);
            con.commit();
            assertEquals(1, count(other, 2));
            // Autocommit is back after the commit.
            insert(con, 2);
            assertEquals(2, count(other, 2));
        }
    }

    @Test
    void startCommitAndRollbackAsSqlText() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Connection other = StandIn.connect();
             java.sql.Statement st = con.createStatement()) {
            st.execute("start transaction");
            insert(con, 3);
            assertEquals(0, count(other, 3));
            st.execute("rollback");
            assertEquals(0, count(other, 3));
            st.execute("start transaction");
            insert(con, 3);
            st.execute("commit");
            assertEquals(1, count(other, 3));
        }
    }

    @Test
    void savepointsAreNotSupported() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            assertCode(-22000, assertThrows(SQLException.class, con::setSavepoint));
            assertCode(-22000, assertThrows(SQLException.class, () -> con.setSavepoint("a")));
            assertCode(-22000, assertThrows(SQLException.class, () -> con.rollback(null)));
            assertCode(-22000, assertThrows(SQLException.class, () -> con.releaseSavepoint(null)));
        }
    }

    @Test
    void isolationReachesTheServer() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            assertEquals(java.sql.Connection.TRANSACTION_REPEATABLE_READ, con.getTransactionIsolation());
            con.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
            assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
            try (ResultSet rs = st.executeQuery("select isolation_level from information_schema.sessions"
                    + " where session_id = session_id()")) {
                rs.next();
                assertEquals("SERIALIZABLE", rs.getString(1));
            }
            assertCode(-22036, assertThrows(SQLException.class,
                    () -> con.setTransactionIsolation(java.sql.Connection.TRANSACTION_NONE)));
            assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, con.getTransactionIsolation());
        }
    }

    @Test
    void readOnlyConnectionRefusesWrites() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            con.setReadOnly(true);
            assertTrue(con.isReadOnly());
            assertEquals(0, count(con, 4));
            SQLException e = assertThrows(SQLException.class, () -> insert(con, 4));
            assertEquals("25006", e.getSQLState());
            e = assertThrows(SQLException.class, () -> con.prepareStatement("insert into TS_TX values (4)").executeUpdate());
            assertEquals("25006", e.getSQLState());
            con.setReadOnly(false);
            assertFalse(con.isReadOnly());
            assertEquals(1, insert(con, 4));
        }
    }

    @Test
    void holdabilityTakesOnlyTheTwoJdbcValues() throws Exception {
        try (java.sql.Connection con = StandIn.connect()) {
            con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, con.getHoldability());
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, con.createStatement().getResultSetHoldability());
            con.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, con.getHoldability());
            assertCode(-22090, assertThrows(SQLException.class, () -> con.setHoldability(3)));
            assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, con.getHoldability());
        }
    }

    @Test
    void cancelFromAnotherThreadStopsTheStatement() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            long start = System.nanoTime();
            CompletableFuture<Void> canceller = CompletableFuture.runAsync(() -> {
                try {
                    Thread.sleep(700);
                    st.cancel();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(SLOW));
            canceller.get(5, TimeUnit.SECONDS);
            assertCode(-16229, e);
            assertEquals("57014", e.getSQLState());
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(6));
            assertEquals(0, count(con, -1));
        }
    }

    @Test
    void queryTimeoutGivesTheTimeoutError() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.setQueryTimeout(1);
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery(SLOW));
            assertCode(-16229, e);
            assertEquals("HYT00", e.getSQLState());
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(6));
            // The connection and the statement go on working.
            try (ResultSet rs = st.executeQuery("select 7")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
            assertTrue(con.isValid(5));
            // A prepared query runs at its first fetch, which the timeout stops as well.
            java.sql.PreparedStatement ps = con.prepareStatement(SLOW);
            ps.setQueryTimeout(1);
            assertCode(-16229, assertThrows(SQLException.class, ps::executeQuery));
        }
    }
}
