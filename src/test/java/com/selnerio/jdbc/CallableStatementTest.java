package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** CallableStatement against routines that the stand-in's database holds. */
class CallableStatementTest {

    static Connection withRoutines() throws Exception {
        Connection c = StandIn.connect();
        try (java.sql.Statement s = c.createStatement()) {
            s.executeUpdate("create alias if not exists DIVIDE for 'com.selnerio.standin.Routines.divide'");
            s.executeUpdate("create alias if not exists ABS_INT for 'java.lang.Math.abs(int)'");
        }
        return c;
    }

    @Test
    void callWithInAndOutParameters() throws Exception {
        try (Connection c = withRoutines(); CallableStatement cs = c.prepareCall("{call DIVIDE(?, ?, ?, ?)}")) {
            cs.setInt(1, 17);
            cs.setInt(2, 5);
            cs.registerOutParameter(3, Types.INTEGER);
            cs.registerOutParameter(4, Types.BIGINT);
            cs.execute();
            assertEquals(3, cs.getInt(3));
            assertFalse(cs.wasNull());
            assertEquals(2L, cs.getObject(4));
            cs.setInt(2, 0);
            cs.execute();
            assertEquals(0, cs.getInt(3));
            assertTrue(cs.wasNull());
            assertNull(cs.getObject(4));
            java.sql.ParameterMetaData md = cs.getParameterMetaData();
            assertEquals(java.sql.ParameterMetaData.parameterModeIn, md.getParameterMode(2));
            assertEquals(java.sql.ParameterMetaData.parameterModeOut, md.getParameterMode(3));
        }
    }

    @Test
    void functionEscape() throws Exception {
        try (Connection c = withRoutines(); CallableStatement cs = c.prepareCall("{? = call ABS_INT(?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, -9);
            cs.execute();
            assertEquals(9, cs.getInt(1));
            assertThrows(java.sql.SQLException.class, () -> cs.setInt(1, 1));
            java.sql.Statement s = c.createStatement();
            assertFalse(s.execute("{call ABS_INT(-9)}"));
            assertEquals(-1, s.getUpdateCount());
        }
    }
}
