// Stand-in for the database server, which can't be had here: Java routines that its databases can
// hold (CREATE ALIAS ... FOR 'com.selnerio.standin.Routines.name'), for calls with OUT parameters.
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Routines whose one result row carries the values of OUT parameters (see PreparedHandler: the
 * stand-in maps OUT parameters onto the columns of the row a routine returns).
 */
public final class Routines {

    private Routines() {
    }

    /**
     * Quotient and remainder of a by b as one row; both NULL when b is 0. H2 asks for the columns
     * alone with the URL jdbc:columnlist:connection.
     */
    public static ResultSet divide(Connection conn, int a, int b) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("QUOTIENT", Types.INTEGER, 10, 0);
        rs.addColumn("REMAINDER", Types.INTEGER, 10, 0);
        if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
            return rs;
        rs.addRow(b == 0 ? null : a / b, b == 0 ? null : a % b);
        return rs;
    }
}
