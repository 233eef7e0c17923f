// Stand-in for the database server, which can't be had here: finds where in the statement text an
// H2 error lies, for the position item (tag 39) of the error details (request 120).
package com.selnerio.standin;

import java.sql.SQLException;

/**
 * The error position the server reports: H2 marks it with "[*]" inside the statement it quotes in
 * its message; the position is the 1-based index of the character after the mark in the statement
 * text H2 ran, or 0 where H2 gives no mark.
 */
final class ErrorPosition {

    private ErrorPosition() {
    }

    /** 1-based position of H2's "[*]" mark in the statement text of e, 0 if there is none. */
    static int of(SQLException e) {
        String message = String.valueOf(e.getMessage());
        int mark = message.indexOf("[*]");
        if (mark < 0 || !(e instanceof org.h2.jdbc.JdbcException))
            return 0;
        String sql = ((org.h2.jdbc.JdbcException) e).getSQL();
        if (sql == null)
            return 0;
        String before = message.substring(0, mark), after = message.substring(mark + 3);
        for (int k = sql.length(); k >= 0; k--)
            if (before.endsWith(sql.substring(0, k)) && after.startsWith(sql.substring(k)))
                return k + 1;
        return 0;
    }

    /**
     * Length of the token at H2's mark in the statement text of e: a quoted text or name to its
     * closing quote, a word (letters, digits, '_', '$') or else one character; 0 where there is no
     * mark or it stands at the end of the text.
     */
    static int length(SQLException e) {
        int at = of(e) - 1;
        String sql = at < 0 ? "" : ((org.h2.jdbc.JdbcException) e).getSQL();
        if (at < 0 || at >= sql.length())
            return 0;
        char c = sql.charAt(at);
        int end = at + 1;
        if (c == '\'' || c == '"')
            end = sql.indexOf(c, end) < 0 ? sql.length() : sql.indexOf(c, end) + 1;
        else if (Character.isJavaIdentifierPart(c))
            while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
                end++;
        return end - at;
    }
}
