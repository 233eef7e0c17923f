/*
 * Checks how result sets move, fetch in blocks and survive commits, using the result set types and
 * holdabilities the driver offers, plus positioned UPDATE and DELETE. Most tests run the query Q
 * and rely on its first column being the row number, so each position can be checked through
 * getInt(1). Forward-only results refuse moves backward; -1009 is a client-buffered type that can
 * still be moved at random, and -1010 a buffered type whose rows remain after commit. Several
 * tests use fetch size, maxRows and manual commit to push moves across block boundaries and past
 * either end.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Scrollable, client-buffered and holdable result sets, and positioned UPDATE/DELETE
 * through a cursor name, against the stand-in. Q has rows 1..1000 of about 200 bytes each, which
 * is more than one block of the default 64000-byte fetch buffer.
 */
class ScrollableResultSetTest {
    /**
     * X equals the row number, so getInt(1) and getRow agree on every row.
     */
    static final String Q = "SELECT X, CAST(REPEAT('y', 200) AS VARCHAR(300)) FROM SYSTEM_RANGE(1, 1000)";

    @Test
    void scrollInsensitive() throws Exception {
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            ResultSet rs = s.executeQuery(Q);
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.next());
            assertTrue(rs.isFirst());
            int n = 1;
            // The loop ends with n at 1000 and the cursor after the last row.
            while (rs.next())
                assertEquals(++n, rs.getInt(1));
            assertEquals(1000, n);
            assertTrue(rs.isAfterLast());
            // getRow is 0 when there is no current row, as after the last one.
            assertEquals(0, rs.getRow());
            assertTrue(rs.previous());
            assertTrue(rs.isLast());
            assertEquals(1000, rs.getInt(1));
            assertTrue(rs.absolute(500));
            assertEquals(500, rs.getInt(1));
            // Negative positions count from the end: -1 is row 1000 and -1000 is row 1.
            assertTrue(rs.absolute(-1));
            assertEquals(1000, rs.getRow());
            assertTrue(rs.absolute(-1000));
            assertEquals(1, rs.getInt(1));
            // From row 1, +10 gives row 11; from there, -5 gives row 6.
            assertTrue(rs.relative(10));
            assertEquals(11, rs.getInt(1));
            assertTrue(rs.relative(-5));
            assertEquals(6, rs.getInt(1));
            assertTrue(rs.last());
            assertEquals(1000, rs.getInt(1));
            assertTrue(rs.first());
            assertEquals(1, rs.getRow());
            rs.afterLast();
            assertTrue(rs.previous());
            assertEquals(1000, rs.getInt(1));
            // From row 2, one step back reaches row 1, and the next step back leaves the cursor
            // before the first row and returns false.
            assertTrue(rs.absolute(2));
            assertTrue(rs.previous());
            assertFalse(rs.previous());
            assertTrue(rs.isBeforeFirst());
        }
    }

    @Test
    void scrollSensitiveWarns() throws Exception {
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Asking for a sensitive result set puts a -22063 warning on the connection, yet the
            // statement is still created and scrolls: absolute(-3) is 1000 - 3 + 1 = 998.
            assertEquals(-22063, c.getWarnings().getErrorCode());
            ResultSet rs = s.executeQuery(Q);
            assertTrue(rs.absolute(-3));
            assertEquals(998, rs.getInt(1));
        }
    }

    @Test
    void bufferedForwardOnly() throws Exception {
        // Type -1009 is accepted and reported back by getType; rows read forward with next can
        // still be revisited below.
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(-1009, ResultSet.CONCUR_READ_ONLY)) {
            ResultSet rs = s.executeQuery(Q);
            assertEquals(-1009, rs.getType());
            int n = 0;
            while (rs.next())
                assertEquals(++n, rs.getRow());
            assertEquals(1000, n);
            assertTrue(rs.previous());
            assertEquals(1000, rs.getInt(1));
            assertTrue(rs.absolute(3));
            assertEquals(3, rs.getInt(1));
            // absolute(-2) is row 999, and relative(-998) from there is row 1.
            assertTrue(rs.absolute(-2));
            assertEquals(999, rs.getInt(1));
            assertTrue(rs.relative(-998));
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.last());
            assertEquals(1000, rs.getInt(1));
        }
    }

    @Test
    void holdableBufferedRowsStayAfterCommit() throws Exception {
        // With type -1010, only the first row is read before the commit, yet every later row is
        // still reachable afterward, including a return to the first one.
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(-1010, ResultSet.CONCUR_READ_ONLY)) {
            c.setAutoCommit(false);
            ResultSet rs = s.executeQuery(Q);
            assertTrue(rs.next());
            c.commit();
            int n = 1;
            while (rs.next())
                assertEquals(++n, rs.getInt(1));
            assertEquals(1000, n);
            assertTrue(rs.first());
        }
    }

    /** HOLD_CURSORS_OVER_COMMIT keeps the server cursor; without it, the rows past the first block are gone. */
    @Test
    void holdOverCommit() throws Exception {
        try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
            c.setAutoCommit(false);
            ResultSet rs = s.executeQuery(Q);
            c.commit();
            // The rows already fetched can still be read; the loop throws only once it needs
            // another block.
            assertThrows(SQLException.class, () -> {
                while (rs.next())
                    ;
            });
        }
        // Forward-only, scroll-insensitive and buffered types all keep reading past the commit
        // when asked to hold the cursor.
        for (int type : new int[] { ResultSet.TYPE_FORWARD_ONLY, ResultSet.TYPE_SCROLL_INSENSITIVE, -1009 })
            try (Connection c = StandIn.connect();
                    Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT)) {
                c.setAutoCommit(false);
                ResultSet rs = s.executeQuery(Q);
                assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, rs.getHoldability());
                assertTrue(rs.next());
                c.commit();
                int n = 1;
                while (rs.next())
                    assertEquals(++n, rs.getInt(1));
                assertEquals(1000, n);
            }
    }

    @Test
    void maxRowsAndDirection() throws Exception {
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // maxRows caps the result at 600; getRowCount, a ScrollResultSet method, reports -1
            // until the total is known and 600 after last().
            s.setMaxRows(600);
            ScrollResultSet rs = (ScrollResultSet) s.executeQuery(Q);
            assertEquals(-1, rs.getRowCount());
            assertTrue(rs.last());
            assertEquals(600, rs.getInt(1));
            assertEquals(600, rs.getRowCount());
            assertFalse(rs.next());
            // With 600 rows, absolute(-600) is row 1.
            assertTrue(rs.absolute(-600));
            assertEquals(1, rs.getInt(1));
            // After the reverse-direction hint, previous from after the last row walks 600 down to
            // 1, leaving n at 0.
            rs.setFetchDirection(ResultSet.FETCH_REVERSE);
            rs.afterLast();
            int n = 600;
            while (rs.previous())
                assertEquals(n--, rs.getInt(1));
            assertEquals(0, n);
            rs.setFetchDirection(ResultSet.FETCH_UNKNOWN);
            assertTrue(rs.absolute(300));
            assertEquals(300, rs.getInt(1));
            // From row 300, -250 gives row 50.
            assertTrue(rs.relative(-250));
            assertEquals(50, rs.getInt(1));
            assertTrue(rs.absolute(5));
            assertEquals(5, rs.getInt(1));
            // 17 is not one of the FETCH_ constants, so it is refused with -22081.
            SQLException e = assertThrows(SQLException.class, () -> rs.setFetchDirection(17));
            assertEquals(-22081, e.getErrorCode());
        }
    }

    /** Blocks of a few rows: every move crosses block boundaries; isLast only on the last row. */
    @Test
    void smallBlocks() throws Exception {
        try (Connection c = StandIn.connect()) {
            for (int type : new int[] { ResultSet.TYPE_SCROLL_INSENSITIVE, -1009, ResultSet.TYPE_FORWARD_ONLY }) {
                Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY);
                // 300 rows at 10 per fetch give 30 blocks, and moves land on both sides of their
                // boundaries.
                s.setFetchSize(10);
                ResultSet rs = s.executeQuery(Q.replace("1000", "300"));
                int n = 0;
                while (rs.next()) {
                    assertEquals(++n, rs.getInt(1));
                    assertEquals(n, rs.getRow());
                    // isLast must stay false at the end of every block but the final one, so it
                    // can only be true once the row after it is known not to exist.
                    assertEquals(n == 300, rs.isLast());
                    assertEquals(n == 1, rs.isFirst());
                }
                assertEquals(300, n);
                assertTrue(rs.isAfterLast());
                // k runs 299, 270, ..., 38, 9; each step goes to k, back to k - 1, and forward to
                // k + 1. A forward-only result set skips these moves.
                for (int k = 299; type != ResultSet.TYPE_FORWARD_ONLY && k > 1; k -= 29) {
                    assertTrue(rs.absolute(k));
                    assertEquals(k, rs.getInt(1));
                    assertTrue(rs.previous());
                    assertEquals(k - 1, rs.getInt(1));
                    assertTrue(rs.relative(2));
                    assertEquals(k + 1, rs.getInt(1));
                }
                // Closing the statement also closes its result set before the next type is tried.
                s.close();
            }
        }
    }

    /**
     * Moves past either end, first while the total is still unknown, with and without maxRows; a
     * getter before the first row fails.
     */
    @Test
    void outOfRange() throws Exception {
        try (Connection c = StandIn.connect()) {
            for (int type : new int[] { ResultSet.TYPE_SCROLL_INSENSITIVE, -1009 })
                for (int max : new int[] { 0, 600 }) {
                    Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY);
                    s.setMaxRows(max);
                    ResultSet before = s.executeQuery(Q);
                    // No row is current before the first next(), so a getter fails with -22120.
                    assertEquals(-22120, assertThrows(SQLException.class, () -> before.getInt(1)).getErrorCode());
                    ResultSet rs = s.executeQuery(Q);
                    assertTrue(rs.isBeforeFirst());
                    // The moves run on fresh result sets, so the total row count is still unknown;
                    // -1001 lies before row 1 even without a cap, so the cursor stays before the
                    // first row and the call returns false.
                    assertFalse(rs.absolute(-1001));
                    assertTrue(rs.isBeforeFirst());
                    rs = s.executeQuery(Q);
                    // 1001 is past the end in both cases, so the cursor is placed after the last
                    // row.
                    assertFalse(rs.absolute(1001));
                    assertTrue(rs.isAfterLast());
                    assertTrue(rs.absolute(1));
                    // relative(-1) from row 1 goes before the first row; relative(2000) goes after
                    // the last.
                    assertFalse(rs.relative(-1));
                    assertTrue(rs.isBeforeFirst());
                    assertFalse(rs.relative(2000));
                    assertTrue(rs.isAfterLast());
                    assertFalse(rs.absolute(-1001));
                    assertTrue(rs.isBeforeFirst());
                    s.close();
                }
        }
    }

    /**
     * Positioned statements through the cursor name: a plain UPDATE, a prepared DELETE, and a
     * prepared UPDATE with a parameter, run on two rows with different values.
     */
    @Test
    void positionedUpdateAndDelete() throws Exception {
        // s yields the rows the cursor name refers to; u runs the table setup, a positioned update
        // and the final check.
        try (Connection c = StandIn.connect();
                Statement s = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                Statement u = c.createStatement()) {
            u.execute("CREATE TABLE PU (ID INT PRIMARY KEY, V VARCHAR(10))");
            u.execute("INSERT INTO PU VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')");
            // The name is reported back in upper case, and both "C1" and "c1" work in WHERE
            // CURRENT OF.
            s.setCursorName("c1");
            ResultSet rs = s.executeQuery("SELECT ID, V FROM PU ORDER BY ID");
            assertEquals("C1", rs.getCursorName());
            // Prepared once, this update runs at row 1 with "x" and again at row 5 with "zz".
            java.sql.PreparedStatement p = c.prepareStatement("UPDATE PU SET V = ? WHERE CURRENT OF C1");
            assertTrue(rs.next());
            p.setString(1, "x");
            assertEquals(1, p.executeUpdate());
            assertTrue(rs.next());
            // Row 2 is changed through a plain statement.
            assertEquals(1, u.executeUpdate("UPDATE PU SET V = 'y' WHERE CURRENT OF c1"));
            assertTrue(rs.next());
            // Row 3 is deleted through a prepared positioned DELETE.
            assertEquals(1, c.prepareStatement("DELETE FROM PU WHERE CURRENT OF C1").executeUpdate());
            // The result set's own update methods are refused with -22000; changes here go through
            // positioned statements only.
            assertEquals(-22000, assertThrows(SQLException.class, () -> rs.updateString(2, "z")).getErrorCode());
            assertTrue(rs.next());
            // The cursor passes row 4, leaving "d" unchanged, and stops on row 5.
            assertTrue(rs.next());
            p.setString(1, "zz");
            assertEquals(1, p.executeUpdate());
            ResultSet check = u.executeQuery("SELECT V FROM PU ORDER BY ID");
            // Rows 1, 2, 4 and 5 remain, since row 3 was deleted.
            for (String v : new String[] { "x", "y", "d", "zz" }) {
                assertTrue(check.next());
                assertEquals(v, check.getString(1));
            }
            assertFalse(check.next());
            u.execute("DROP TABLE PU");
        }
    }

    @Test
    void refusedTypesAndMoves() throws Exception {
        try (Connection c = StandIn.connect(); Statement s = c.createStatement()) {
            // 17 is neither a valid type nor a valid concurrency, and type -1010 cannot be
            // combined with CONCUR_UPDATABLE.
            assertEquals(-22083, assertThrows(SQLException.class, () -> c.createStatement(17, ResultSet.CONCUR_READ_ONLY)).getErrorCode());
            assertEquals(-22084, assertThrows(SQLException.class, () -> c.createStatement(ResultSet.TYPE_FORWARD_ONLY, 17)).getErrorCode());
            assertEquals(-22104, assertThrows(SQLException.class, () -> c.createStatement(-1010, ResultSet.CONCUR_UPDATABLE)).getErrorCode());
            ResultSet rs = s.executeQuery(Q);
            // A default forward-only result set refuses absolute with -22000 and refuses previous
            // as well.
            assertEquals(-22000, assertThrows(SQLException.class, () -> rs.absolute(2)).getErrorCode());
            assertThrows(SQLException.class, rs::previous);
            // A positioned DELETE that names an unknown cursor fails with -22050.
            assertEquals(-22050, assertThrows(SQLException.class,
                    () -> c.createStatement().executeUpdate("DELETE FROM PU WHERE CURRENT OF NOSUCH")).getErrorCode());
        }
    }
}
