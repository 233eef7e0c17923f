// Stand-in for the database server, which can't be had here: runs a positioned UPDATE or DELETE
// (... WHERE CURRENT OF cursor, request 145) in H2, which has no WHERE CURRENT OF.
package com.selnerio.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A positioned statement mapped plainly onto H2: "WHERE CURRENT OF name" becomes a condition on
 * the values of the cursor's current row, namely its table's primary key columns when the result
 * holds them all, else every result column that comes from a table. The values are read from the
 * cursor's H2 result (so they are the ones the client sees) and go in as parameters. Rows equal
 * in every compared column are changed together, which a real cursor would not do.
 */
final class PositionedUpdate {

    private PositionedUpdate() {
    }

    /**
     * Runs sql (an UPDATE/DELETE ... WHERE CURRENT OF) for row of the cursor, with values for its
     * own parameter markers (those of a prepared statement, all before the condition); returns the
     * count.
     */
    static int run(Connection h2, String sql, Object[] values, ResultEncoder.Cursor cursor, int row)
            throws SQLException {
        cursor.moveTo(row);
        ResultSet rs = cursor.rs;
        ResultSetMetaData md = rs.getMetaData();
        List<Integer> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (!md.getTableName(i).isEmpty()) {
                columns.add(i);
                if (keys.isEmpty()) {
                    try (ResultSet pk = h2.getMetaData().getPrimaryKeys(null, md.getSchemaName(i), md.getTableName(i))) {
                        while (pk.next())
                            keys.add(pk.getString("COLUMN_NAME"));
                    }
                }
            }
        }
        List<Integer> key = new ArrayList<>();
        for (int i : columns)
            if (keys.contains(md.getColumnName(i)))
                key.add(i);
        if (key.size() == keys.size() && !key.isEmpty())
            columns = key;
        StringBuilder where = new StringBuilder();
        for (int i : columns)
            where.append(where.length() == 0 ? "" : " AND ").append('"').append(md.getColumnName(i))
                    .append(rs.getObject(i) == null ? "\" IS NULL" : "\" = ?");
        try (PreparedStatement ps = h2.prepareStatement(text(sql, columns.isEmpty() ? "1 = 0" : where))) {
            int p = 0;
            for (Object v : values)
                ps.setObject(++p, v);
            for (int i : columns)
                if (rs.getObject(i) != null)
                    ps.setObject(++p, rs.getObject(i));
            return ps.executeUpdate();
        }
    }

    /** sql with its "CURRENT OF name" replaced by condition. */
    static String text(String sql, CharSequence condition) {
        return sql.substring(0, sql.toUpperCase(Locale.ROOT).lastIndexOf("CURRENT OF")) + condition;
    }
}
