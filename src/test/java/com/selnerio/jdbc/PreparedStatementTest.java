/*
 * Runs the driver's PreparedStatement against the StandIn server. Each test creates its table
 * through with(), binds values with setters, executes, and then reads the rows back through a
 * plain Statement to compare them. The tests cover typed setters, nulls, setObject and Calendar
 * variants, stream setters, running a statement again with new values, scrolling, statement and
 * parameter metadata, batches, and the error codes the driver raises itself. Several steps rely on
 * parameters staying bound between executions until they are set again or cleared.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** PreparedStatement and prepared batches against the stand-in. */
class PreparedStatementTest {

    /** Runs ddl on a new connection and returns it. */
    static Connection with(String ddl) throws Exception {
        // The connection is returned open, so the caller owns it and closes it, as every caller
        // here does through try-with-resources. Only the DDL statement is closed before returning.
        Connection c = StandIn.connect();
        try (java.sql.Statement s = c.createStatement()) {
            s.executeUpdate(ddl);
        }
        return c;
    }

    @Test
    void eachSetterIntoAColumnOfItsType() throws Exception {
        // 14 columns and 14 markers; column T is a SMALLINT but receives setByte, so its -7 must
        // come back unchanged through getByte.
        try (Connection c = with("create table PT_ALL (I INTEGER, L BIGINT, S SMALLINT, T SMALLINT, D DECIMAL(10,2),"
                + " F DOUBLE, R REAL, B BOOLEAN, V VARCHAR(20), CH CHAR(4), BY VARBINARY(8), DA DATE, TI TIME,"
                + " TS TIMESTAMP(3))");
             PreparedStatement ps = c.prepareStatement("insert into PT_ALL values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            ps.setInt(1, -42);
            ps.setLong(2, 1234567890123L);
            ps.setShort(3, (short) 300);
            ps.setByte(4, (byte) -7);
            ps.setBigDecimal(5, new BigDecimal("-12345.67"));
            ps.setDouble(6, 2.5e-3);
            ps.setFloat(7, 1.25f);
            ps.setBoolean(8, true);
            ps.setString(10, "ab");
            ps.setBytes(11, new byte[] {1, 2, (byte) 0xFF});
            ps.setDate(12, Date.valueOf("2024-02-29"));
            // "24:00:00" is out of range for a time, and February 30 does not exist (2001 is not a
            // leap year), so both strings are refused with -22045 at set time; valid values are
            // then bound to the same indexes.
            assertCode(-22045, () -> ps.setString(13, "24:00:00"));
            assertCode(-22045, () -> ps.setString(14, "2001-02-30 04:05:06"));
            ps.setTime(13, Time.valueOf("23:59:58"));
            ps.setTimestamp(14, Timestamp.valueOf("2001-02-03 04:05:06.789"));
            // The non-ASCII "é" must come back unchanged from the VARCHAR column.
            ps.setString(9, "héllo"); // set last, it leaves the later columns as set
            assertEquals(1, ps.executeUpdate());
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select * from PT_ALL")) {
                assertTrue(rs.next());
                assertEquals(-42, rs.getInt(1));
                assertEquals(1234567890123L, rs.getLong(2));
                assertEquals(300, rs.getShort(3));
                assertEquals(-7, rs.getByte(4));
                assertEquals(new BigDecimal("-12345.67"), rs.getBigDecimal(5));
                assertEquals(2.5e-3, rs.getDouble(6));
                assertEquals(1.25f, rs.getFloat(7));
                assertTrue(rs.getBoolean(8));
                assertEquals("héllo", rs.getString(9));
                // CHAR(4) pads the two-character value with two spaces.
                assertEquals("ab  ", rs.getString(10));
                assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, rs.getBytes(11));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(12));
                assertEquals(Time.valueOf("23:59:58"), rs.getTime(13));
                assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.789"), rs.getTimestamp(14));
            }
            // Column 11 is VARBINARY, so the string is read as hex: "0a0b" gives the bytes 10 and
            // 11.
            ps.setString(11, "0a0b"); // hex, set after the later columns, which it leaves as set
            assertEquals(1, ps.executeUpdate());
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select BY, DA, TS from PT_ALL order by BY")) {
                assertTrue(rs.next());
                assertTrue(rs.next());
                assertArrayEquals(new byte[] {10, 11}, rs.getBytes(1));
                // DA and TS were not set again, so the second row carries the values bound for the
                // first.
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(2));
                assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.789"), rs.getTimestamp(3));
            }
        }
    }

    @Test
    void nullsObjectsAndCalendars() throws Exception {
        // With a UTC calendar, epoch-based values give the same wall-clock values on any JVM
        // default zone: Timestamp(0) is 1970-01-01 00:00:00, Date(0) is 1970-01-01, and
        // Time(3_600_000) is 01:00:00.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try (Connection c = with("create table PT_OBJ (I INTEGER, V VARCHAR(10), D DECIMAL(6,1), TS TIMESTAMP, DA DATE,"
                + " TI TIME)");
             PreparedStatement ps = c.prepareStatement("insert into PT_OBJ values (?, ?, ?, ?, ?, ?)")) {
            // setNull with a type code and setObject with null both store SQL NULL, as the reads
            // at the first row confirm.
            ps.setNull(1, Types.INTEGER);
            ps.setObject(2, null);
            // The string "12.5" is converted to a decimal because the target type is given.
            ps.setObject(3, "12.5", Types.DECIMAL);
            ps.setTimestamp(4, new Timestamp(0), utc);
            ps.setDate(5, new Date(0), utc);
            ps.setTime(6, new Time(3_600_000), utc);
            ps.executeUpdate();
            ps.setObject(1, 5);
            ps.setObject(2, "x");
            ps.setObject(3, new BigDecimal("-0.5"));
            ps.setNull(4, Types.TIMESTAMP);
            ps.setObject(5, Date.valueOf("1999-12-31"), Types.DATE);
            // The variant that also takes a type name still stores NULL.
            ps.setNull(6, Types.TIME, "TIME");
            ps.executeUpdate();
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select * from PT_OBJ order by I nulls first")) {
                assertTrue(rs.next());
                // getInt gives 0 for NULL, so only wasNull tells it apart from a stored zero.
                assertEquals(0, rs.getInt(1));
                assertTrue(rs.wasNull());
                assertNull(rs.getString(2));
                assertEquals(new BigDecimal("12.5"), rs.getBigDecimal(3));
                // Read back with the same UTC calendar, the timestamp is again epoch 0; the two
                // strings below show the stored date and time are the UTC wall-clock values.
                assertEquals(0L, rs.getTimestamp(4, utc).getTime());
                assertEquals("1970-01-01", rs.getString(5));
                assertEquals("01:00:00", rs.getString(6));
                assertTrue(rs.next());
                assertEquals(5, rs.getInt(1));
                assertEquals("x", rs.getString(2));
                assertEquals(new BigDecimal("-0.5"), rs.getBigDecimal(3));
                assertNull(rs.getTimestamp(4));
                assertEquals(Date.valueOf("1999-12-31"), rs.getDate(5));
                assertNull(rs.getTime(6));
            }
        }
    }

    /** Stream setters, each set after the later columns, which they leave as set. */
    @Test
    void streamsIntoCharacterAndBinaryColumns() throws Exception {
        try (Connection c = with("create table PT_ST (I INTEGER, V VARCHAR(20), B VARBINARY(4), CH CHAR(3))");
             PreparedStatement ps = c.prepareStatement("insert into PT_ST values (?, ?, ?, ?)")) {
            ps.setInt(1, 1);
            // A zero-length binary stream stores an empty array, printed as [] below.
            ps.setBinaryStream(3, new java.io.ByteArrayInputStream(new byte[0]), 0);
            // "xy" in CHAR(3) is padded to "xy ".
            ps.setCharacterStream(4, new java.io.StringReader("xy"), 2);
            // The length counts characters: é, 中, the newline and z make 4.
            ps.setCharacterStream(2, new java.io.StringReader("é中\nz"), 4);
            ps.executeUpdate();
            ps.setInt(1, 2);
            ps.setAsciiStream(2, new java.io.ByteArrayInputStream("ascii".getBytes()), 5);
            ps.executeUpdate();
            ps.setInt(1, 3);
            // The overloads without a length read each stream to its end.
            ps.setBinaryStream(3, new java.io.ByteArrayInputStream(new byte[] {7, 8, 9}));
            ps.setAsciiStream(2, new java.io.ByteArrayInputStream("no length".getBytes()));
            // "ab" in CHAR(3) becomes "ab " after padding.
            ps.setAsciiStream(4, new java.io.ByteArrayInputStream("ab".getBytes()));
            ps.executeUpdate();
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select V, B, CH from PT_ST order by I")) {
                // Each expected row is V, B printed by Arrays.toString, and CH, joined by "|".
                for (String row : new String[] {"é中\nz|[]|xy ", "ascii|[]|xy ", "no length|[7, 8, 9]|ab "}) {
                    assertTrue(rs.next());
                    assertEquals(row, rs.getString(1) + "|" + java.util.Arrays.toString(rs.getBytes(2)) + "|" + rs.getString(3));
                }
            }
        }
    }

    @Test
    void queryRunAgainWithNewValuesAndExecute() throws Exception {
        // ins fills the table, and ps queries it with a bound lower limit on I.
        try (Connection c = with("create table PT_Q (I INTEGER, V VARCHAR(20))");
             PreparedStatement ins = c.prepareStatement("insert into PT_Q values (?, ?)");
             PreparedStatement ps = c.prepareStatement("select V from PT_Q where I >= ? order by I")) {
            for (int i = 1; i <= 3; i++) {
                ins.setInt(1, i);
                ins.setString(2, "v" + i);
                // execute returns false for an insert, and its single row shows up in
                // getUpdateCount.
                assertFalse(ins.execute());
                assertEquals(1, ins.getUpdateCount());
            }
            // I >= 2 matches v2 and v3, so there are exactly two rows and the third next() is
            // false.
            ps.setInt(1, 2);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("v2", rs.getString(1));
                assertTrue(rs.next());
                assertFalse(rs.next());
            }
            // The prepared statement must keep working after switching to manual commit and
            // committing.
            c.setAutoCommit(false);
            c.commit();
            ps.setInt(1, 3);
            // For a query, execute returns true and the rows come from getResultSet.
            assertTrue(ps.execute());
            try (ResultSet rs = ps.getResultSet()) {
                assertTrue(rs.next());
                assertEquals("v3", rs.getString(1));
                assertFalse(rs.next());
            }
            // a statement that the server runs from its text again, prepared from the start of an array
            char[] text = "create table PT_Q2 (I INTEGER) and more".toCharArray();
            // The first 30 characters of text are exactly "create table PT_Q2 (I INTEGER)"; the
            // trailing " and more" lies past them, so the DDL only succeeds if just those 30
            // characters are taken from the start of the array.
            PreparedStatement ddl = ((com.selnerio.jdbc.Connection) c).prepareStatement(text, 30, 0);
            // DDL reports an update count of 0, and the new table exists and is empty.
            assertEquals(0, ddl.executeUpdate());
            assertEquals(0, DataSourceTest.count(c, "PT_Q2"));
        }
    }

    @Test
    void scrollingKeepsTheValuesOfTheRun() throws Exception {
        // A scroll-insensitive prepared query, so the result set can be positioned at random.
        try (Connection c = with("create table PT_S (I INTEGER)");
             PreparedStatement ps = c.prepareStatement("select I from PT_S where I > ? order by I",
                     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            try (java.sql.Statement s = c.createStatement()) {
                // Fills PT_S with the values 1 to 500.
                s.executeUpdate("insert into PT_S select x from system_range(1, 500)");
            }
            ps.setInt(1, 10);
            // The bound 10 leaves rows 11..500, and a fetch size of 20 splits them into blocks, so
            // last, first and absolute fetch again with the same bound; absolute(100) is therefore
            // 10 + 100 = 110.
            ps.setFetchSize(20);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.last());
                assertEquals(500, rs.getInt(1));
                assertTrue(rs.first());
                assertEquals(11, rs.getInt(1));
                assertTrue(rs.absolute(100));
                assertEquals(110, rs.getInt(1));
            }
        }
    }

    /** A marker inside a function call: H2 gives it no length, the stand-in a plain maximum. */
    @Test
    void markerInAFunctionCall() throws Exception {
        // The marker has no column to take a length from, yet a bound string must still be
        // accepted and passed through upper().
        try (Connection c = StandIn.connect(); PreparedStatement ps = c.prepareStatement("select upper(?)")) {
            ps.setString(1, "abc");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("ABC", rs.getString(1));
            }
        }
    }

    @Test
    void metaDataOfAPreparedStatement() throws Exception {
        // Metadata is asked for before any execution or binding.
        try (Connection c = with("create table PT_MD (I INTEGER, V VARCHAR(12), D DECIMAL(8,3))");
             PreparedStatement ps = c.prepareStatement("select I, V from PT_MD where D = ? and V = ?")) {
            java.sql.ResultSetMetaData md = ps.getMetaData();
            assertEquals(2, md.getColumnCount());
            assertEquals("V", md.getColumnName(2));
            // The catalog is the database name the connection uses.
            assertEquals("DEMO", md.getCatalogName(2));
            assertEquals(Types.VARCHAR, md.getColumnType(2));
            java.sql.ParameterMetaData pmd = ps.getParameterMetaData();
            assertEquals(2, pmd.getParameterCount());
            assertEquals(Types.DECIMAL, pmd.getParameterType(1));
            // Precision 8 and scale 3 come from D DECIMAL(8,3), the column the first marker is
            // compared with.
            assertEquals(8, pmd.getPrecision(1));
            assertEquals(3, pmd.getScale(1));
            assertEquals(Types.VARCHAR, pmd.getParameterType(2));
            // The statement's own copy of the description: its free offset (word 3) is its length in words.
            java.nio.ByteBuffer nd = java.nio.ByteBuffer.wrap(((com.selnerio.jdbc.PreparedStatement) ps).getNamingDescriptor());
            // getInt(8) reads bytes 8 to 11, which is word 3, in ByteBuffer's default big-endian
            // order; for a 64-byte descriptor, capacity / 4 gives 16.
            assertEquals(nd.capacity() / 4, nd.getInt(8));
        }
    }

    @Test
    void batchWithCountsAndAFailingRow() throws Exception {
        try (Connection c = with("create table PT_B (I INTEGER PRIMARY KEY, V VARCHAR(8))");
             PreparedStatement ps = c.prepareStatement("insert into PT_B values (?, ?)")) {
            for (int i = 1; i <= 3; i++) {
                ps.setInt(1, i);
                ps.setString(2, "b" + i);
                ps.addBatch();
            }
            // Three queued inserts give one count of 1 per row.
            assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
            ps.setInt(1, 9);
            ps.setString(2, "gone");
            ps.addBatch();
            // clearBatch drops the queued row 9, so the empty batch returns an empty array and 9
            // is never inserted.
            ps.clearBatch();
            assertArrayEquals(new int[0], ps.executeBatch());
            for (int i : new int[] {4, 5, 2, 6}) {
                ps.setInt(1, i);
                ps.setString(2, "b" + i);
                ps.addBatch();
            }
            // Key 2 already exists, so the third row fails; only 4 and 5 appear in the counts, and
            // the final count of 5 rows shows that 6 was not inserted either.
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertArrayEquals(new int[] {1, 1}, e.getUpdateCounts());
            // A statement without markers can be queued repeatedly; each entry runs the update
            // once, which adds one "+" per run.
            try (PreparedStatement none = c.prepareStatement("update PT_B set V = V || '+' where I = 1")) {
                none.addBatch();
                none.addBatch();
                assertArrayEquals(new int[] {1, 1}, none.executeBatch());
            }
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select V from PT_B where I = 1")) {
                rs.next();
                assertEquals("b1++", rs.getString(1));
            }
            try (java.sql.Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("select count(*), max(V) from PT_B")) {
                rs.next();
                // The table holds keys 1 to 5; "b5" is the largest V because "b5" sorts after
                // "b1++" and the other values.
                assertEquals(5, rs.getInt(1));
                assertEquals("b5", rs.getString(2));
            }
        }
    }

    /** Asserts that run fails with the driver's error code. */
    static void assertCode(int code, org.junit.jupiter.api.function.Executable run) {
        // Fails the test unless run throws an SQLException carrying exactly this vendor code.
        assertEquals(code, assertThrows(SQLException.class, run).getErrorCode());
    }

    @Test
    void errorsTheDriverChecks() throws Exception {
        // V is VARCHAR(3), so four characters exceed it.
        try (Connection c = with("create table PT_E (I INTEGER, V VARCHAR(3))");
             PreparedStatement ps = c.prepareStatement("insert into PT_E values (?, ?)");
             PreparedStatement q = c.prepareStatement("select I from PT_E")) {
            ps.setInt(1, 1);
            // Parameter 2 was never set, so execution is refused with -22031.
            assertCode(-22031, ps::executeUpdate);
            // Index 3 is beyond the two markers.
            assertCode(-22024, () -> ps.setInt(3, 1));
            // "long" has 4 characters and the column allows 3, so the setter itself refuses it.
            assertCode(-22048, () -> ps.setString(2, "long"));
            // "one" cannot be converted for the INTEGER column.
            assertCode(-22038, () -> ps.setString(1, "one"));
            ps.setString(2, "abc");
            // clearParameters unsets both values, so the next execution fails as unbound again.
            ps.clearParameters();
            assertCode(-22031, ps::executeUpdate);
            ps.setInt(1, 1);
            ps.setString(2, "abc");
            // An insert cannot run through executeQuery, nor a select through executeUpdate.
            assertCode(-22004, ps::executeQuery);
            assertCode(-22003, q::executeUpdate);
            // A query cannot be queued in a batch.
            assertCode(-22067, q::addBatch);
            // The execute(String) form is refused on a PreparedStatement.
            assertCode(-22001, () -> ps.execute("select 1"));
            // After all these failures, the statement still runs with the values bound just above.
            assertEquals(1, ps.executeUpdate());
        }
    }
}
