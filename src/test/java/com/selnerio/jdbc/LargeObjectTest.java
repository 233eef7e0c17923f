/*
 * Exercises BLOB and CLOB handling, each test on a fresh connection from StandIn.connect(). A test
 * calls table to create its own LOBS_<name> table, with one row holding 120000 bytes and 120001
 * characters and one row of NULLs. It then reads the values back through Blob, Clob and their
 * streams, or writes parameters with PreparedStatement and reads the stored values back. The
 * expected lengths and bytes are derived from BIG: the byte at 1-based position p is BIG.charAt(p
 * - 1).
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * BLOB and CLOB columns through the driver: locators in result rows, the LOB reads behind
 * Blob/Clob and their streams (values larger than one reply), and locators that end with the
 * transaction.
 */
class LargeObjectTest {

    /** 120000 bytes: "abc" repeated, so byte i is 'a' + i % 3. */
    private static final String BIG = "abc".repeat(40000);

    /** A table LOBS_<name> with row 1 (BIG as BLOB and as CLOB, with one wide character) and row 2 (NULLs). */
    private static Statement table(java.sql.Connection con, String name) throws Exception {
        // The caller owns the returned Statement and closes it in its try-with-resources. The
        // tests expect the BLOB to equal BIG's bytes; the CLOB gets the extra character U+20AC,
        // which is why its length is 120001.
        Statement st = con.createStatement();
        st.executeUpdate("CREATE TABLE LOBS_" + name + " (ID INT PRIMARY KEY, B BLOB, C CLOB)");
        st.executeUpdate("INSERT INTO LOBS_" + name + " VALUES (1, STRINGTOUTF8(REPEAT('abc', 40000)), "
                + "REPEAT('abc', 40000) || U&'\\20ac'), (2, NULL, NULL)");
        return st;
    }

    @Test
    void blobAndClobReadThroughLocators() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "READ")) {
            // Column 3 is the 12500 characters starting at position 5 of C; column 4 holds
            // U+1F600, a surrogate pair in Java, between 'a' and 'b', then U+20AC.
            ResultSet rs = st.executeQuery("SELECT B, C, CAST(SUBSTRING(C, 5, 12500) AS CLOB), "
                    + "CAST(U&'a\\+01F600b\\20ac' AS CLOB) FROM LOBS_READ ORDER BY ID");
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            assertEquals(120000, b.length());
            // Asking 10 bytes from 119999 runs past the end, so only bytes 119999 and 120000 come
            // back: indexes 119998 and 119999, remainders 1 and 2 mod 3, 'b' and 'c'.
            assertEquals("bc", new String(b.getBytes(119999, 10), StandardCharsets.ISO_8859_1));
            assertArrayEquals(BIG.getBytes(StandardCharsets.ISO_8859_1), b.getBytes(1, 120000));
            // a prefix longer than one round of 60000 bytes
            assertArrayEquals(BIG.substring(0, 100000).getBytes(StandardCharsets.ISO_8859_1), b.getBytes(1, 100000));
            assertArrayEquals(BIG.getBytes(StandardCharsets.ISO_8859_1), b.getBinaryStream().readAllBytes());
            Clob c = rs.getClob(2);
            // 120000 characters of BIG plus the euro sign.
            assertEquals(120001, c.length());
            assertEquals("bca", c.getSubString(2, 3));
            assertEquals("bc\u20ac", c.getSubString(119999, 10));
            StringBuilder text = new StringBuilder();
            try (Reader r = c.getCharacterStream()) {
                char[] buf = new char[7000];
                // A 7000-character buffer divides 120001 unevenly (17 full reads and a part), so
                // the loop also covers a final short read before -1.
                for (int n; (n = r.read(buf)) >= 0;)
                    text.append(buf, 0, n);
            }
            assertEquals(BIG + "\u20ac", text.toString());
            // Positions are 1-based and -1 means no match.
            assertEquals(119999, c.position("bc\u20ac", 1));
            assertEquals(-1, c.position("abd", 1));
            // The substring starts at index 4, 'b', so it begins "bcab" and first occurs at
            // position 2.
            assertEquals(2, c.position(rs.getClob(3), 1));
            Clob wide = rs.getClob(4);
            // The pair counts as two chars, so the value has 5 chars, and asking for 10 returns
            // all of them.
            assertEquals("a\uD83D\uDE00b\u20ac", wide.getSubString(1, 10));
            text.setLength(0);
            Reader one = wide.getCharacterStream();
            // read() hands out UTF-16 units one at a time, so the pair arrives as two reads; k <
            // 10 only caps the loop.
            for (int k = 0, ch; k < 10 && (ch = one.read()) >= 0; k++)
                text.append((char) ch);
            assertEquals("a\uD83D\uDE00b\u20ac", text.toString());
            // A reset between the halves of a pair, and one after the end was read, read again from
            // the mark.
            try (Reader again = wide.getCharacterStream()) {
                again.mark(10);
                assertEquals('a', again.read());
                assertEquals(0xD83D, again.read());
                again.reset();
                java.io.StringWriter all = new java.io.StringWriter();
                again.transferTo(all);
                again.reset();
                again.transferTo(all);
                assertEquals("a\uD83D\uDE00b\u20ac".repeat(2), all.toString());
            }
            // One byte per character, so the euro sign takes one byte too and the length equals
            // the CLOB's 120001.
            byte[] ascii = c.getAsciiStream().readAllBytes();
            assertEquals(120001, ascii.length);
            assertTrue(rs.getObject(1) instanceof Blob);
            assertEquals(120001, ((Clob) rs.getObject(2)).length());
            // Row 2 holds NULLs, which come back as null rather than as empty LOBs.
            assertTrue(rs.next());
            assertNull(rs.getBlob(1));
            assertNull(rs.getClob(2));
            assertNull(rs.getObject(1));
            // A false start of the pattern's first 10000 characters overlaps the match; a pattern
            // that runs past the end is no match.
            rs = st.executeQuery("SELECT CAST(REPEAT('a', 10001) || 'c' AS CLOB), CAST(REPEAT('a', 10000) || 'c' AS CLOB),"
                    + " CAST(REPEAT('a', 10000) AS CLOB), CAST('xyz' || REPEAT('a', 10000) AS CLOB)");
            assertTrue(rs.next());
            // Column 1 is 10001 'a's then 'c' and the pattern is 10000 'a's then 'c': the try at 1
            // fails when its 'c' meets the 10001st 'a', and the match starts at 2. Column 3 has no
            // 'c', and column 4 ends right after its 10000 'a's.
            assertEquals(2, rs.getClob(1).position(rs.getClob(2), 1));
            assertEquals(-1, rs.getClob(3).position(rs.getClob(2), 1));
            assertEquals(-1, rs.getClob(4).position(rs.getClob(2), 1));
        }
    }

    @Test
    void lobStreamSkipsMarksAndResetsAcrossReplies() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "STREAM")) {
            ResultSet rs = st.executeQuery("SELECT B FROM LOBS_STREAM WHERE ID = 1");
            assertTrue(rs.next());
            try (InputStream in = rs.getBlob(1).getBinaryStream()) {
                // Nothing is held before the first read. After one byte, 64499 are reported, so
                // the first fetch brought 64500 bytes.
                assertEquals(0, in.available());
                assertEquals('a', in.read());
                assertEquals(64499, in.available());
                in.mark(10);
                // Mark at index 1, then skip to index 70001, beyond that first fetch: 70001 mod 3
                // is 2, so 'c'. The reset returns to index 1, 'b', and from index 2 the skip can
                // cover only 119998 bytes.
                assertEquals(70000, in.skip(70000));
                assertEquals('c', in.read());
                in.reset();
                assertEquals('b', in.read());
                assertEquals(119998, in.skip(200000));
                assertEquals(-1, in.read());
            }
            // Single bytes past the 4096 that one read() caches, a skip inside the reply, then one
            // read across two replies.
            try (InputStream in = rs.getBlob(1).getBinaryStream()) {
                for (int i = 0; i < 5000; i++)
                    assertEquals(BIG.charAt(i), in.read());
                assertEquals(101, in.skip(101));
                // Ten bytes more than available() reports, so one read(byte[]) must take the rest
                // of the current reply and fetch more; the asserts expect it to fill the whole
                // buffer.
                byte[] across = new byte[in.available() + 10];
                assertEquals(across.length, in.read(across));
                assertArrayEquals(BIG.substring(5101, 5101 + across.length).getBytes(StandardCharsets.ISO_8859_1), across);
                // From index 5101 plus the buffer, the skip covers whatever remains up to 120000.
                assertEquals(120000 - 5101 - across.length, in.skip(200000));
            }
            // Another request caches the rest of the reply. A reset after bytes from the server and
            // from the cache, and one across a skip that the cache doesn't hold, go back to the mark.
            Blob blob = rs.getBlob(1);
            try (InputStream in = blob.getBinaryStream()) {
                assertEquals('a', in.read());
                blob.getBytes(1, 1);
                assertEquals(1000, in.skip(1000));
                in.reset();
                in.mark(10);
                assertEquals('a', in.read());
                assertEquals('b', in.read());
                in.reset();
                assertEquals('a', in.read());
                // After the reset and one read, the stream is at index 1; the skip reaches 4097
                // and the mark is set there. The next skip goes to 4107, beyond the 4096 cached
                // bytes, and the reset must return to 4097.
                assertEquals(4096, in.skip(4096));
                in.mark(10);
                assertEquals(10, in.skip(10));
                assertEquals(BIG.charAt(4107), in.read());
                in.reset();
                assertEquals(BIG.charAt(4097), in.read());
            }
        }
    }

    @Test
    void locatorsEndWithTheTransaction() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "STALE")) {
            // With auto-commit off, the explicit commit below ends the transaction that issued the
            // locators.
            con.setAutoCommit(false);
            ResultSet rs = st.executeQuery("SELECT B, C FROM LOBS_STALE WHERE ID = 1");
            assertTrue(rs.next());
            Blob b = rs.getBlob(1);
            Clob c = rs.getClob(2);
            InputStream in = b.getBinaryStream();
            assertEquals('a', in.read());
            con.commit();
            // After the commit, Blob and Clob calls throw -22087, while the already opened stream
            // throws an IOException whose cause carries -22076, because InputStream.read can throw
            // only IOException.
            assertEquals(-22087, assertThrows(SQLException.class, b::length).getErrorCode());
            assertEquals(-22087, assertThrows(SQLException.class, () -> c.getSubString(1, 3)).getErrorCode());
            IOException e = assertThrows(IOException.class, in::read);
            assertEquals(-22076, ((SQLException) e.getCause()).getErrorCode());
        }
    }

    @Test
    void lobParametersAreWritten() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "WRITE")) {
            // The rows written are 10 to 15, each with its own binding of B and C, and the loop
            // below checks them in that order.
            PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS_WRITE VALUES (?, ?, ?)");
            ps.setInt(1, 10);
            ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {1, 2, 3}), 3);
            ps.setString(3, "x\u20acy");
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 11);
            ps.setBinaryStream(2, new ByteArrayInputStream(BIG.getBytes(StandardCharsets.ISO_8859_1)), 120000);
            ps.setCharacterStream(3, new StringReader(BIG), 120000);
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = st.executeQuery("SELECT B, C FROM LOBS_WRITE WHERE ID = 1");
            assertTrue(rs.next());
            ps.setInt(1, 12);
            // These are the locators of row 1 from table, BIG and BIG plus the euro sign, so row
            // 12 is expected to be a copy of that row, with lengths 120000 and 120001 characters.
            ps.setBlob(2, rs.getBlob(1));
            ps.setClob(3, rs.getClob(2));
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 13);
            // Unknown lengths: a stream that can't be marked, and a reader.
            ps.setBinaryStream(2, new BufferedInputStream(new ByteArrayInputStream(new byte[70000])) {
                public boolean markSupported() {
                    return false;
                }
            }, -1);
            ps.setCharacterStream(3, new StringReader("\u20ac".repeat(30000)), -1);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 14);
            ps.setBinaryStream(2, new ByteArrayInputStream(new byte[0]), 0);
            ps.setNull(3, java.sql.Types.CLOB);
            assertEquals(1, ps.executeUpdate());
            // A CLOB by locator after setNull on the same statement, and a BLOB of 20 zero bytes.
            ps.setInt(1, 15);
            ps.setBinaryStream(2, new ByteArrayInputStream(new byte[20]), 20);
            ps.setString(3, "z");
            assertEquals(1, ps.executeUpdate());
            // C IS NULL is selected as column 4 because row 14, bound with setNull, is checked
            // through that flag instead of getClob.
            rs = st.executeQuery("SELECT ID, B, C, C IS NULL FROM LOBS_WRITE WHERE ID >= 10 ORDER BY ID");
            // texts and lengths follow row order 10 to 15; the null entry marks row 14.
            // getSubString(1, 200000) asks more than any value holds and is expected to return all
            // of it.
            String[] texts = {"x\u20acy", BIG, BIG + "\u20ac", "\u20ac".repeat(30000), null, "z"};
            int[] lengths = {3, 120000, 120000, 70000, 0, 20};
            for (int k = 0; k < 6; k++) {
                assertTrue(rs.next());
                assertEquals(lengths[k], rs.getBlob(2).length(), "row " + rs.getInt(1));
                if (texts[k] == null)
                    assertTrue(rs.getBoolean(4));
                else
                    assertEquals(texts[k], rs.getClob(3).getSubString(1, 200000));
            }
            rs = st.executeQuery("SELECT B FROM LOBS_WRITE WHERE ID = 10");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {1, 2, 3}, ((Blob) rs.getObject(1)).getBytes(1, 3));
        }
    }

    @Test
    void asciiAndUnicodeStreamsBecomeCharacters() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "TEXT")) {
            PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS_TEXT (ID, C) VALUES (?, ?)");
            ps.setInt(1, 10);
            // The ASCII stream gives one character per byte; the Unicode stream is UTF-16BE, so 6
            // bytes carry the three characters x, U+20AC and y.
            ps.setAsciiStream(2, new ByteArrayInputStream(BIG.getBytes(StandardCharsets.ISO_8859_1)), 120000);
            ps.executeUpdate();
            ps.setInt(1, 11);
            ps.setUnicodeStream(2, new ByteArrayInputStream("x\u20acy".getBytes(StandardCharsets.UTF_16BE)), 6);
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("SELECT C FROM LOBS_TEXT WHERE ID >= 10 ORDER BY ID");
            assertTrue(rs.next());
            assertEquals(BIG, rs.getClob(1).getSubString(1, 200000));
            assertTrue(rs.next());
            assertEquals("x\u20acy", rs.getClob(1).getSubString(1, 10));
        }
    }

    @Test
    void aStreamThatEndsEarlyIsZeroFilledWithAWarning() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "SHORT")) {
            PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS_SHORT (ID, B) VALUES (?, ?)");
            ps.setInt(1, 10);
            // Declaring 5 bytes for a 3-byte stream raises a warning when the parameter is set,
            // and the stored value is padded with zeros to 5; in row 11, 20000 bytes given with
            // 30000 declared store 30000 bytes.
            ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {7, 7, 7}), 5);
            assertEquals(-22107, ps.getWarnings().getErrorCode());
            ps.executeUpdate();
            // Clearing here makes the second getWarnings check report the warning of the second
            // call rather than the one left from the first.
            ps.clearWarnings();
            ps.setInt(1, 11);
            ps.setBinaryStream(2, new ByteArrayInputStream(new byte[20000]), 30000);
            assertEquals(-22107, ps.getWarnings().getErrorCode());
            ps.executeUpdate();
            ResultSet rs = st.executeQuery("SELECT B FROM LOBS_SHORT WHERE ID >= 10 ORDER BY ID");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] {7, 7, 7, 0, 0}, rs.getBlob(1).getBytes(1, 10));
            assertTrue(rs.next());
            assertEquals(30000, rs.getBlob(1).length());
        }
    }

    @Test
    void aValueTooLongForItsColumnIsRefused() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = con.createStatement()) {
            // BLOB(10) and CLOB(5) limit the values: 11 bytes throw -22110 and 6 characters throw
            // -22048 when the parameters are set, before any execute, while values exactly at the
            // limits are accepted.
            st.executeUpdate("CREATE TABLE LOBS_SMALL (B BLOB(10), C CLOB(5))");
            PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS_SMALL VALUES (?, ?)");
            assertEquals(-22110, assertThrows(SQLException.class,
                    () -> ps.setBinaryStream(1, new ByteArrayInputStream(new byte[11]), 11)).getErrorCode());
            assertEquals(-22048, assertThrows(SQLException.class, () -> ps.setString(2, "abcdef")).getErrorCode());
            ps.setBinaryStream(1, new ByteArrayInputStream(new byte[10]), 10);
            ps.setString(2, "abcde");
            assertEquals(1, ps.executeUpdate());
        }
    }

    @Test
    void theWrongKindOfLobCallIsRefused() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "KIND")) {
            ResultSet rs = st.executeQuery("SELECT B, C FROM LOBS_KIND WHERE ID = 1");
            assertTrue(rs.next());
            // The server refuses position 0; the connection stays usable for what follows.
            assertThrows(SQLException.class, () -> rs.getBlob(1).getBytes(0, 2));
            // Reading the BLOB column as Clob, or the CLOB column as Blob or as a binary stream,
            // throws -22006, as do ASCII, Unicode or string values for the BLOB parameter and a
            // binary stream for the CLOB parameter.
            assertEquals(-22006, assertThrows(SQLException.class, () -> rs.getClob(1)).getErrorCode());
            assertEquals(-22006, assertThrows(SQLException.class, () -> rs.getBlob(2)).getErrorCode());
            assertEquals(-22006, assertThrows(SQLException.class, () -> rs.getBinaryStream(2)).getErrorCode());
            PreparedStatement ps = con.prepareStatement("INSERT INTO LOBS_KIND (ID, B, C) VALUES (?, ?, ?)");
            InputStream in = new ByteArrayInputStream(new byte[3]);
            assertEquals(-22006, assertThrows(SQLException.class, () -> ps.setAsciiStream(2, in, 3)).getErrorCode());
            assertEquals(-22006, assertThrows(SQLException.class, () -> ps.setUnicodeStream(2, in, 3)).getErrorCode());
            assertEquals(-22006, assertThrows(SQLException.class, () -> ps.setString(2, "abc")).getErrorCode());
            assertEquals(-22006, assertThrows(SQLException.class, () -> ps.setBinaryStream(3, in, 3)).getErrorCode());
        }
    }
}
