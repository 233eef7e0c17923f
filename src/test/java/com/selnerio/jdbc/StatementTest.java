package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Statements against the stand-in database server as a user runs them: DDL and DML with their
 * counts, execute, queries read through the forward-only result set over every column type (and
 * its NULL), fetches across blocks, result set metadata, the statement settings, batches, nativeSQL,
 * generated keys, the server's errors, and the README's example program.
 */
class StatementTest {

    private static final String COLUMNS = "C CHAR(5), V VARCHAR(20), NC NCHAR(4), NV NVARCHAR(10), D DECIMAL(10,3), "
            + "N NUMERIC(5), S SMALLINT, I INTEGER, B BIGINT, R REAL, DB DOUBLE, BO BOOLEAN, BI BINARY(4), "
            + "VB VARBINARY(8), DA DATE, TI TIME, TS TIMESTAMP, IY INTERVAL YEAR TO MONTH, "
            + "ID INTERVAL DAY TO SECOND, IM INTERVAL MINUTE, U UUID, K INT NOT NULL";

    private static final String VALUES = "'ab', 'hello', 'xy', 'nv', 1234.567, 42, -7, 100000, 9000000000, 1.5, 2.25, "
            + "TRUE, X'01020304', X'0A0B', DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.123456', "
            + "INTERVAL '3-4' YEAR TO MONTH, INTERVAL '1 02:03:04.5' DAY TO SECOND, INTERVAL '90' MINUTE, "
            + "'12345678-1234-1234-1234-123456789abc', 1";

    /** A table of every column type with one row of values and one of NULLs (K 1 and 2). */
    private static java.sql.Statement typesTable(java.sql.Connection con, String table) throws Exception {
        java.sql.Statement st = con.createStatement();
        st.executeUpdate("create table " + table + " (" + COLUMNS + ")");
        st.executeUpdate("insert into " + table + " values (" + VALUES + ")");
        st.executeUpdate("insert into " + table + " (K) values (2)");
        return st;
    }

    @Test
    void executeUpdateCountsDdlAndDml() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            assertEquals(0, st.executeUpdate("create table ST_DML (A INT, B VARCHAR(10))"));
            assertEquals(1, st.executeUpdate("insert into ST_DML values (1, 'one')"));
            assertEquals(3, st.executeUpdate("insert into ST_DML select X, 'x' from system_range(2, 4)"));
            assertEquals(2, st.executeUpdate("update ST_DML set B = 'y' where A > 2"));
            assertEquals(4, st.executeUpdate("delete from ST_DML"));
            assertEquals(0, st.executeUpdate("drop table ST_DML"));
        }
    }

    @Test
    void executeGivesResultSetOrUpdateCount() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            assertTrue(st.execute("select 7"));
            java.sql.ResultSet rs = st.getResultSet();
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            // The driver reports 0, not -1, beside a result set (PreparedStatement: "Kinds that
            // never assign updateCount report 0").
            assertEquals(0, st.getUpdateCount());
            assertFalse(st.getMoreResults());
            assertTrue(rs.isClosed());
            assertEquals(-1, st.getUpdateCount());
            assertFalse(st.execute("create table ST_EXEC (A INT)"));
            assertFalse(st.execute("insert into ST_EXEC select X from system_range(1, 5)"));
            assertEquals(5, st.getUpdateCount());
            assertFalse(st.getMoreResults());
            assertEquals(-1, st.getUpdateCount());
        }
    }

    @Test
    void executeQueryReadsEveryTypeByIndexAndByName() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = typesTable(con, "ST_TYPES")) {
            java.sql.ResultSet rs = st.executeQuery("select * from ST_TYPES order by K");
            assertTrue(rs.next());
            assertEquals("ab   ", rs.getString(1));
            assertEquals("ab   ", rs.getString("c"));
            assertEquals("hello", rs.getObject("V"));
            java.io.StringWriter chars = new java.io.StringWriter();
            rs.getCharacterStream(2).transferTo(chars);
            assertEquals("hello", chars.toString());
            assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), rs.getAsciiStream("V").readAllBytes());
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_16BE), rs.getUnicodeStream(2).readAllBytes());
            assertEquals('x', rs.getNCharacterStream("NC").read());
            assertEquals("xy  ", rs.getNString("NC"));
            assertEquals("nv", rs.getString(4));
            assertEquals(new BigDecimal("1234.567"), rs.getBigDecimal("D"));
            assertEquals(1234.567, rs.getDouble(5));
            assertEquals(1234, rs.getInt("D"));
            assertEquals(new BigDecimal("42"), rs.getObject("N"));
            assertEquals(42, rs.getByte(6));
            assertEquals((short) -7, rs.getObject("S"));
            assertEquals(-7, rs.getShort(7));
            assertEquals(100000, rs.getObject(8));
            assertEquals(100000L, rs.getLong("I"));
            assertEquals(9000000000L, rs.getObject("B"));
            assertEquals(new BigDecimal(9000000000L), rs.getBigDecimal(9));
            assertEquals(1.5f, rs.getObject("R"));
            assertEquals(1.5f, rs.getFloat(10));
            assertEquals(2.25, rs.getObject("DB"));
            assertEquals(2.25, rs.getDouble(11));
            assertEquals(Boolean.TRUE, rs.getObject("BO"));
            assertTrue(rs.getBoolean(12));
            assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBytes("BI"));
            assertArrayEquals(new byte[] {1, 2, 3, 4}, rs.getBinaryStream(13).readAllBytes());
            assertArrayEquals(new byte[] {10, 11}, (byte[]) rs.getObject("VB"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DA"));
            assertEquals(Time.valueOf("13:14:15"), rs.getObject(16));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456"), rs.getTimestamp("TS"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("TS"));
            assertEquals("3-04", rs.getString("IY"));
            assertEquals("1 02:03:04.500000", rs.getObject(19));
            assertEquals("90", rs.getString("IM"));
            assertEquals("12345678-1234-1234-1234-123456789abc", rs.getString("U").toLowerCase());
            assertEquals(16, rs.getBytes(21).length);
            assertFalse(rs.wasNull());

            Calendar plus5 = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
            ZoneId zone = ZoneId.of("GMT+05:00");
            assertEquals(LocalDateTime.parse("2024-02-29T00:00").atZone(zone).toInstant().toEpochMilli(),
                         rs.getDate("DA", plus5).getTime());
            assertEquals(LocalDateTime.parse("1970-01-01T13:14:15").atZone(zone).toInstant().toEpochMilli(),
                         rs.getTime(16, plus5).getTime());
            Timestamp ts = rs.getTimestamp("TS", plus5);
            assertEquals(LocalDateTime.parse("2024-02-29T13:14:15.123456").atZone(zone).toInstant(), ts.toInstant());

            assertTrue(rs.next());
            assertFalse(rs.next());
            rs.close();
            assertTrue(rs.isClosed());
            assertThrows(java.sql.SQLException.class, rs::next);

            // Streams over characters beyond Latin-1 and the BMP: single bytes come as 0..255, and
            // reset goes back to the mark, also one set inside a character.
            java.sql.ResultSet wide = st.executeQuery("select cast(U&'\\AC01x' as nvarchar(5)), cast(U&'a\\+01F600b' as nvarchar(4))");
            assertTrue(wide.next());
            java.io.InputStream in = wide.getUnicodeStream(1);
            assertEquals(0xAC, in.read());
            assertEquals(1, in.read());
            in.mark(4);
            assertEquals(0, in.read());
            in.reset();
            assertEquals(0, in.read());
            in.mark(4);
            assertArrayEquals(new byte[] {'x'}, in.readAllBytes());
            in.reset();
            assertArrayEquals(new byte[] {'x'}, in.readAllBytes());
            java.io.Reader chars2 = wide.getCharacterStream(2);
            chars2.mark(4);
            assertEquals('a', chars2.read());
            assertEquals(0xD83D, chars2.read());
            chars2.reset();
            assertEquals('a', chars2.read());
        }
    }

    @Test
    void nullOfEveryTypeReadsAsNullOrZero() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = typesTable(con, "ST_NULLS")) {
            java.sql.ResultSet rs = st.executeQuery("select * from ST_NULLS where K = 2");
            assertTrue(rs.next());
            for (int i = 1; i <= 21; i++) {
                assertNull(rs.getObject(i), "column " + i);
                assertTrue(rs.wasNull());
                assertNull(rs.getString(i));
                assertTrue(rs.wasNull());
            }
            assertEquals(0, rs.getInt("I"));
            assertTrue(rs.wasNull());
            assertEquals(0.0, rs.getDouble("DB"));
            assertFalse(rs.getBoolean("BO"));
            assertNull(rs.getBigDecimal("D"));
            assertNull(rs.getBytes("VB"));
            assertNull(rs.getTimestamp("TS"));
            assertNull(rs.getCharacterStream("V"));
            assertEquals(2, rs.getInt("K"));
            assertFalse(rs.wasNull());
        }
    }

    @Test
    void manyRowsAreFetchedAcrossBlocks() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.setFetchSize(100);
            java.sql.ResultSet rs = st.executeQuery(
                    "select X, 'row ' || X, cast(X * 1.5 as decimal(12,1)) from system_range(1, 5000)");
            assertEquals("24000", assertThrows(java.sql.SQLException.class, () -> rs.getInt(1)).getSQLState());
            int n = 0;
            while (rs.next()) {
                n++;
                assertEquals(n, rs.getInt(1));
                assertEquals("row " + n, rs.getString(2));
                assertEquals(new BigDecimal(n * 3).divide(BigDecimal.valueOf(2)).setScale(1), rs.getBigDecimal(3));
            }
            assertEquals(5000, n);
            assertEquals(-22120, assertThrows(java.sql.SQLException.class, () -> rs.getInt(1)).getErrorCode());
        }
    }

    @Test
    void metaDataDescribesEveryColumn() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = typesTable(con, "ST_META")) {
            java.sql.ResultSet rs = st.executeQuery("select ST_META.*, I + 1 as NEXT_I from ST_META");
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(23, md.getColumnCount());
            int[] types = {Types.CHAR, Types.VARCHAR, Types.CHAR, Types.VARCHAR, Types.DECIMAL, Types.NUMERIC,
                Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE, Types.BOOLEAN, Types.BINARY,
                Types.VARBINARY, Types.DATE, Types.TIME, Types.TIMESTAMP};
            String[] classes = {"String", "String", "String", "String", "math.BigDecimal", "math.BigDecimal", "Short",
                "Integer", "Long", "Float", "Double", "Boolean", "[B", "[B", "sql.Date", "sql.Time", "sql.Timestamp",
                "String", "String", "String", "[B", "Integer", "Integer"};
            int[] precisions = {5, 20, 4, 10, 10, 5, 5, 10, 19, 9, 17, 0, 4, 8, 0, 0, 0, 0, 0, 0};
            for (int i = 1; i <= 23; i++) {
                if (i <= types.length)
                    assertEquals(types[i - 1], md.getColumnType(i), "type of " + i);
                String c = classes[i - 1];
                assertEquals(c.startsWith("[") ? c : "java." + (c.contains(".") ? "" : "lang.") + c,
                             md.getColumnClassName(i), "class of " + i);
                if (i <= precisions.length)
                    assertEquals(precisions[i - 1], md.getPrecision(i), "precision of " + i);
            }
            assertEquals("C", md.getColumnName(1));
            assertEquals("NEXT_I", md.getColumnLabel(23));
            assertEquals("DECIMAL(10,3)", md.getColumnTypeName(5));
            assertEquals("INTEGER", md.getColumnTypeName(8));
            assertEquals("DATE", md.getColumnTypeName(15));
            assertEquals(Types.INTEGER, md.getColumnType(23));
            assertEquals(3, md.getScale(5));
            assertEquals(0, md.getScale(8));
            assertEquals(12, md.getColumnDisplaySize(5));
            assertEquals(10, md.getColumnDisplaySize(15));
            assertEquals(6, md.getColumnDisplaySize(18));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));
            assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(22));
            assertEquals("PUBLIC", md.getSchemaName(8));
            assertEquals("ST_META", md.getTableName(8));
            assertEquals("DEMO", md.getCatalogName(8));
            assertEquals("", md.getTableName(23));
            assertEquals(8, rs.findColumn("st_meta.i"));
            assertEquals(8, rs.findColumn("PUBLIC.ST_META.I"));
            assertEquals(-22026, assertThrows(java.sql.SQLException.class, () -> rs.findColumn("NOPE")).getErrorCode());
            // of two columns with one name, the first is found
            assertEquals(1, st.executeQuery("select 1 as ID, 2 as ID").findColumn("id"));
        }
    }

    @Test
    void statementSettingsApplyAndAreChecked() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            st.setMaxRows(3);
            java.sql.ResultSet rs = st.executeQuery("select X from system_range(1, 10)");
            int n = 0;
            while (rs.next())
                n++;
            assertEquals(3, n);
            st.setMaxRows(0);
            st.setMaxFieldSize(4);
            rs = st.executeQuery("select 'abcdefgh'");
            assertTrue(rs.next());
            assertEquals("abcd", rs.getString(1));
            st.setMaxFieldSize(0);
            st.setFetchSize(1);
            st.setQueryTimeout(30);
            assertEquals(-22033, assertThrows(java.sql.SQLException.class, () -> st.setMaxRows(-1)).getErrorCode());
            assertEquals(-22032, assertThrows(java.sql.SQLException.class, () -> st.setMaxFieldSize(-1)).getErrorCode());
            assertEquals(-22085, assertThrows(java.sql.SQLException.class, () -> st.setFetchSize(-1)).getErrorCode());
            assertEquals(-22034, assertThrows(java.sql.SQLException.class, () -> st.setQueryTimeout(-1)).getErrorCode());
            st.setEscapeProcessing(true);
            rs = st.executeQuery("select {fn UCASE('abc')}, {d '2024-01-02'}");
            assertTrue(rs.next());
            assertEquals("ABC", rs.getString(1));
            assertEquals(Date.valueOf("2024-01-02"), rs.getDate(2));
            st.setEscapeProcessing(false);
            assertThrows(java.sql.SQLException.class, () -> st.executeQuery("select {fn UCASE('abc')}"));
            st.setCursorName("mine");
            rs = st.executeQuery("select 1");
            assertEquals("MINE", rs.getCursorName());
            assertNull(st.getWarnings());
            st.clearWarnings();
            assertNull(st.getWarnings());
        }
    }

    @Test
    void batchCountsAndFailingBatch() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            assertEquals(0, st.executeBatch().length);
            st.addBatch("create table ST_BATCH (A INT PRIMARY KEY)");
            st.addBatch("insert into ST_BATCH values (1)");
            st.addBatch("insert into ST_BATCH select X from system_range(2, 4)");
            st.addBatch("update ST_BATCH set A = A + 10 where A > 2");
            assertArrayEquals(new int[] {0, 1, 3, 2}, st.executeBatch());
            // the query's description carries its column; the next description follows it
            st.addBatch("select A as BATCH_KEY from ST_BATCH");
            st.addBatch("insert into ST_BATCH values (20)");
            assertArrayEquals(new int[] {0, 1}, st.executeBatch());
            st.addBatch("delete from ST_BATCH");
            st.clearBatch();
            assertEquals(0, st.executeBatch().length);
            st.addBatch("insert into ST_BATCH values (5)");
            st.addBatch("insert into ST_BATCH values (1)");
            BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
            assertEquals(-23505, e.getErrorCode());
            assertEquals("23505", e.getSQLState());
            assertEquals(0, e.getUpdateCounts().length);
            // batches while another thread runs statements on the same connection
            java.sql.Connection shared = StandIn.connect();
            java.sql.Statement batches = shared.createStatement();
            List<Throwable> failures = new ArrayList<>();
            Thread other = new Thread(() -> {
                try (java.sql.Statement st2 = shared.createStatement()) {
                    for (int i = 0; i < 200; i++)
                        st2.executeUpdate("update ST_BATCH set A = A where A < 0");
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            other.setDaemon(true);
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                other.start();
                for (int i = 0; i < 200; i++) {
                    batches.addBatch("update ST_BATCH set A = A where A < 0");
                    assertArrayEquals(new int[] {0}, batches.executeBatch());
                }
                other.join();
            });
            assertEquals(List.of(), failures);
            shared.close();
        }
    }

    @Test
    void nativeSqlAndGeneratedKeys() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            String text = con.nativeSQL("select {fn UCASE('a')} from T where D = {d '2024-01-02'}");
            assertFalse(text.contains("{"), text);
            assertTrue(text.contains("UCASE('a')") && text.contains("'2024-01-02'"), text);
            java.sql.ResultSet keys = st.getGeneratedKeys();
            assertEquals(1, keys.getMetaData().getColumnCount());
            assertEquals(Types.CHAR, keys.getMetaData().getColumnType(1));
            assertFalse(keys.next());
            java.sql.Statement other = con.createStatement();
            keys = other.getGeneratedKeys();
            other.close();
            assertTrue(keys.isClosed());
            String longText = "select '" + "x".repeat(30000) + "' from T where D = {d '2024-01-02'}";
            assertEquals(longText.replace('{', ' ').replace('}', ' '), con.nativeSQL(longText));
            st.executeUpdate("create table ST_SEQ (ID INT GENERATED BY DEFAULT AS IDENTITY (START WITH 101), A INT)");
            st.executeUpdate("insert into ST_SEQ (A) values (1), (2), (3)");
            assertEquals(103, ((Statement) st).getLastSequenceValue());
            java.sql.PreparedStatement ps = con.prepareStatement("insert into ST_SEQ (A) values (?)");
            ps.setInt(1, 4);
            ps.executeUpdate();
            assertEquals(104, ((Statement) ps).getLastSequenceValue());
            st.executeUpdate("update ST_SEQ set A = 0");
            assertEquals(0, ((Statement) st).getLastSequenceValue());
        }
    }

    @Test
    void failingStatementsCarryTheServersCodeTextAndPosition() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); java.sql.Statement st = con.createStatement()) {
            java.sql.SQLException e = assertThrows(java.sql.SQLException.class, () -> st.executeQuery("select * fro ST_NONE"));
            assertEquals(-42000, e.getErrorCode());
            assertEquals("42000", e.getSQLState());
            assertTrue(e.getMessage().startsWith("Syntax error in SQL statement"), e.getMessage());
            assertEquals(10, ((SQLException) e).getErrorPosition(), e.getMessage());
            assertEquals(3, ((SQLException) e).getErrorLength());
            e = assertThrows(java.sql.SQLException.class, () -> st.executeUpdate("delete from ST_NONE"));
            assertEquals(-42102, e.getErrorCode());
            assertEquals("42S02", e.getSQLState());
            assertTrue(e.getMessage().startsWith("Table \"ST_NONE\" not found"), e.getMessage());
            assertEquals(-1, ((SQLException) e).getErrorPosition());
            // A marker in the text of a plain statement is refused by the driver itself.
            e = assertThrows(java.sql.SQLException.class, () -> st.executeQuery("select 1 where 1 = ?"));
            assertEquals(-22002, e.getErrorCode());
            // The statement stays usable after an error.
            assertTrue(st.execute("select 1"));
        }
    }

    @Test
    void readmeExampleRuns() throws Exception {
        Path example = Path.of("examples", "Example.java");
        String code = Files.readString(example);
        assertTrue(Files.readString(Path.of("README.md")).contains(code), "README shows examples/Example.java");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target", "classes").toString(), example.toString(),
                "jdbc:selnerio://SYSADM:sysadm@localhost:" + StandIn.port() + "/DEMO"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        assertEquals("1 Hello\n2 World\n", out.replace("\r", ""));
    }
}
