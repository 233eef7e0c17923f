package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Structured values through the driver: a ROW column declared with a domain, read as
 * com.selnerio.jdbc.Struct or through a type map as an SQLData object, and written with
 * setObject from either.
 */
class StructTest {

    /** The SQLData class that the type map names for PUBLIC.ADDRESS. */
    static class Address implements SQLData {
        String street;
        int zip;

        public String getSQLTypeName() {
            return "PUBLIC.ADDRESS";
        }

        public void readSQL(SQLInput in, String type) throws SQLException {
            street = in.readString();
            zip = in.readInt();
        }

        public void writeSQL(SQLOutput out) throws SQLException {
            out.writeString(street);
            out.writeInt(zip);
        }
    }

    /** Reads one attribute more than the type has. */
    static class GreedyAddress extends Address {
        public void readSQL(SQLInput in, String type) throws SQLException {
            super.readSQL(in, type);
            in.readInt();
        }
    }

    /** PEOPLE_<name> (ID, HOME ADDRESS) with row 1 ('Main', 12345) and row 2 NULL. */
    private static Statement table(java.sql.Connection con, String name) throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate("CREATE DOMAIN IF NOT EXISTS ADDRESS AS ROW(STREET CHAR(8), ZIP INT)");
        st.executeUpdate("CREATE TABLE PEOPLE_" + name + " (ID INT, HOME ADDRESS)");
        st.executeUpdate("INSERT INTO PEOPLE_" + name + " VALUES (1, ROW('Main', 12345)), (2, NULL)");
        return st;
    }

    @Test
    void aRowColumnReadsAsAStruct() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "READ")) {
            ResultSet rs = st.executeQuery("SELECT HOME FROM PEOPLE_READ ORDER BY ID");
            assertTrue(rs.next());
            Struct s = (Struct) rs.getObject(1);
            assertEquals("PUBLIC.ADDRESS", s.getSQLTypeName());
            assertArrayEquals(new Object[] {"Main    ", 12345}, s.getAttributes());
            assertTrue(rs.next());
            assertNull(rs.getObject(1));
        }
    }

    @Test
    void aTypeMapReadsIntoSQLData() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "MAP")) {
            con.setTypeMap(Map.of("PUBLIC.ADDRESS", Address.class));
            ResultSet rs = st.executeQuery("SELECT HOME FROM PEOPLE_MAP ORDER BY ID");
            assertTrue(rs.next());
            Address a = (Address) rs.getObject(1);
            assertEquals("Main    ", a.street);
            assertEquals(12345, a.zip);
            con.setTypeMap(Map.of("PUBLIC.ADDRESS", GreedyAddress.class));
            assertEquals(-22097, assertThrows(SQLException.class, () -> rs.getObject(1)).getErrorCode());
            assertTrue(rs.next());
            assertNull(rs.getObject(1));
        }
    }

    @Test
    void setObjectWritesAStructAndSQLData() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = table(con, "WRITE")) {
            ResultSet rs = st.executeQuery("SELECT HOME FROM PEOPLE_WRITE WHERE ID = 1");
            assertTrue(rs.next());
            Struct s = (Struct) rs.getObject(1);
            PreparedStatement ps = con.prepareStatement("INSERT INTO PEOPLE_WRITE VALUES (?, ?)");
            ps.setInt(1, 3);
            ps.setObject(2, null);
            assertEquals(1, ps.executeUpdate());
            ps.setInt(1, 4);
            ps.setObject(2, s);
            assertEquals(1, ps.executeUpdate());
            Address a = new Address();
            a.street = "Side";
            a.zip = 777;
            ps.setInt(1, 5);
            ps.setObject(2, a);
            assertEquals(1, ps.executeUpdate());
            // A connection that has not read an ADDRESS value yet, inserting one of another making.
            try (java.sql.Connection fresh = StandIn.connect()) {
                PreparedStatement f = fresh.prepareStatement("INSERT INTO PEOPLE_WRITE VALUES (6, ?)");
                f.setObject(1, struct("PUBLIC.ADDRESS", "New", 6));
                assertEquals(1, f.executeUpdate());
            }
            rs = st.executeQuery("SELECT HOME FROM PEOPLE_WRITE WHERE ID >= 3 ORDER BY ID");
            assertTrue(rs.next());
            assertNull(rs.getObject(1));
            assertTrue(rs.next());
            assertArrayEquals(new Object[] {"Main    ", 12345}, ((Struct) rs.getObject(1)).getAttributes());
            assertTrue(rs.next());
            assertArrayEquals(new Object[] {"Side    ", 777}, ((Struct) rs.getObject(1)).getAttributes());
            assertTrue(rs.next());
            assertArrayEquals(new Object[] {"New     ", 6}, ((Struct) rs.getObject(1)).getAttributes());
            assertEquals(-22095, assertThrows(SQLException.class, () -> ps.setObject(2, "text")).getErrorCode());
            assertEquals(-22096, assertThrows(SQLException.class, () -> ps.setObject(2, struct("PUBLIC.ADDRESS", "Main")))
                    .getErrorCode());
            assertEquals(-22095, assertThrows(SQLException.class, () -> ps.setObject(2, struct("PUBLIC.OTHER", "x", 1)))
                    .getErrorCode());
        }
    }

    @Test
    void aStructWithNullDoubleAndCharAttributesIsWrittenBack() throws Exception {
        try (java.sql.Connection con = StandIn.connect(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE DOMAIN MEASURE AS ROW(N INT, W DOUBLE, T CHAR(2))");
            st.executeUpdate("CREATE TABLE MEASURES (ID INT, M MEASURE)");
            st.executeUpdate("INSERT INTO MEASURES VALUES (1, ROW(CAST(NULL AS INT), CAST(0.5 AS DOUBLE), CAST('ab' AS CHAR(2))))");
            ResultSet rs = st.executeQuery("SELECT M FROM MEASURES");
            assertTrue(rs.next());
            PreparedStatement ps = con.prepareStatement("INSERT INTO MEASURES VALUES (2, ?)");
            ps.setObject(1, rs.getObject(1));
            assertEquals(1, ps.executeUpdate());
            rs = st.executeQuery("SELECT M FROM MEASURES WHERE ID = 2");
            assertTrue(rs.next());
            assertArrayEquals(new Object[] {null, 0.5, "ab"}, ((Struct) rs.getObject(1)).getAttributes());
        }
    }

    /** A java.sql.Struct of another making. */
    private static java.sql.Struct struct(String type, Object... attributes) {
        return new java.sql.Struct() {
            public String getSQLTypeName() {
                return type;
            }

            public Object[] getAttributes() {
                return attributes;
            }

            public Object[] getAttributes(Map<String, Class<?>> map) {
                return attributes;
            }
        };
    }
}
