// The stand-in for the Selnerio SQL database server, which can't be had here: the explain text of
// a statement.
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * When request 139 asks for explain (bit 0 or 0x40 of B+20), the description of a query or a
 * data change carries the plan in header words 10/11 (offset after row end, length in chars,
 * NCHAR). H2 gives its plan as text (EXPLAIN), and that text is what the stand-in sends.
 */
final class ExplainText {
    private ExplainText() {
    }

    /** Whether a 139 request with word flags at B+20 asks for the plan. */
    static boolean wanted(int flags) {
        return (flags & 0x41) != 0;
    }

    /** H2's plan of sql. */
    static String plan(Connection h2, String sql) throws SQLException {
        try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("EXPLAIN " + sql)) {
            StringBuilder plan = new StringBuilder();
            while (rs.next())
                plan.append(plan.length() > 0 ? "\n" : "").append(rs.getString(1));
            return plan.toString();
        }
    }

    /** desc (a description block from R row 1) with plan appended to its texts and named in the first header. */
    static byte[] attach(byte[] desc, String plan) {
        int re = ByteBuffer.wrap(desc).getInt(4);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int chars = ResultEncoder.nchar(text, plan);
        int hl = (desc.length + text.size() + 3) / 4;
        ByteBuffer b = ByteBuffer.allocate(4 * hl);
        b.put(desc).put(text.toByteArray());
        int header = 4 * (ResultEncoder.P + 10);
        b.putInt(0, hl).putInt(8, hl).putInt(header, desc.length - 4 * re).putInt(header + 4, chars);
        return b.array();
    }
}
