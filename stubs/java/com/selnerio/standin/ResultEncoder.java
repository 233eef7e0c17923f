// Stand-in for the database server, which can't be had here: builds the reply parts that carry a
// statement's description (request 139), its rows (request 137) and its column information (112/32).
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's statement descriptions and row blocks, built from H2 results. Every method returns
 * the bytes of one block (a run of 4-byte words whose first three are header length, row end and
 * free offset); the caller puts them into the reply at the offset named in the method. Words
 * are big-endian, as every packet; the offset tables in front of each row are always
 * little-endian.
 */
final class ResultEncoder {

    /** Where the first description header starts (R word 5), and the sizes of a header and a descriptor. */
    static final int P = 9, H = 12, D = 12;

    /** Statement type codes the server reports (the driver turns them into kinds). */
    static final int QUERY = 1, INSERT = 3, UPDATE = 4, UPDATE_POSITIONED = 5, DELETE = 6, MERGE = 7,
            DELETE_POSITIONED = 8, OTHER = 11, COMMIT = 12, ROLLBACK = 13, START = 14, ENTER = 42,
            LEAVE = 47, CALL = 77;

    private ResultEncoder() {
    }

    /**
     * The type code of an SQL statement, from its first word: queries 1, INSERT 3, UPDATE 4 (5 with
     * WHERE CURRENT OF), DELETE 6 (8 with WHERE CURRENT OF), MERGE 7, COMMIT 12, ROLLBACK 13,
     * START/BEGIN 14, CALL 77, ENTER 42, LEAVE 47, everything else (DDL, SET...) 11.
     */
    static int classify(String sql) {
        String s = sql.trim();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '(' || c == '{' || c == '?' || c == '=') {
                i++;
            } else if (s.startsWith("--", i)) {
                int e = s.indexOf('\n', i);
                i = e < 0 ? s.length() : e + 1;
            } else if (s.startsWith("/*", i)) {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? s.length() : e + 2;
            } else {
                break;
            }
        }
        int e = i;
        while (e < s.length() && Character.isLetter(s.charAt(e)))
            e++;
        String word = s.substring(i, e).toUpperCase(Locale.ROOT);
        boolean positioned = s.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").contains("WHERE CURRENT OF ");
        switch (word) {
        case "SELECT":
        case "VALUES":
        case "WITH":
        case "TABLE":
        case "SHOW":
        case "EXPLAIN":
        case "SCRIPT":
        case "HELP":
            return QUERY;
        case "INSERT":
            return INSERT;
        case "UPDATE":
            return positioned ? UPDATE_POSITIONED : UPDATE;
        case "DELETE":
            return positioned ? DELETE_POSITIONED : DELETE;
        case "MERGE":
            return MERGE;
        case "COMMIT":
            return COMMIT;
        case "ROLLBACK":
            return ROLLBACK;
        case "START":
        case "BEGIN":
            return START;
        case "CALL":
            return CALL;
        case "ENTER":
            return ENTER;
        case "LEAVE":
            return LEAVE;
        default:
            return OTHER;
        }
    }

    /** The columns of an H2 result, as the server describes them. */
    static List<TypeMap.Column> columns(ResultSetMetaData md) throws SQLException {
        List<TypeMap.Column> list = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++)
            list.add(TypeMap.column(md, i));
        return list;
    }

    /**
     * The description block R of the reply to 139, to be put at B+24 (B+16 carries the statement
     * handle, B+20 the last sequence value). One description per statement (types) from row P+1,
     * each a header of H words followed by the descriptors (D words each) of its statement; the
     * columns and parameters of statement owner are its descriptors, the others have none; then
     * the attributes of struct columns, the row-count list (status 0, the last sequence value, 0,
     * then one count per statement, or none when counts is null), and the names, 3 bytes a
     * character.
     *
     * @param types      the type code of each statement
     * @param owner      the statement that the columns and parameters describe
     * @param columns    result columns of statement owner, or null
     * @param params     parameter descriptors of statement owner (after its result columns;
     *                   header word 4 gives their number), or null
     * @param counts     rows affected per statement, or null for no row-count list
     * @param sequence   the identity value the statements generated last, 0 for none
     * @param cursorName the name a positioned statement refers to (header words 5/6), or null
     * @param ids        numbers the tables of the columns, for the column information request
     */
    static byte[] description(int[] types, int owner, List<TypeMap.Column> columns, List<TypeMap.Column> params,
            int[] counts, long sequence, String cursorName, TableIds ids) {
        int nParams = params == null ? 0 : params.size();
        if (nParams > 0) {
            columns = new ArrayList<>(columns == null ? List.of() : columns);
            columns.addAll(params);
        }
        int nCols = columns == null ? 0 : columns.size() - nParams;
        int s = types.length;
        Words w = new Words();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        int headers = P + 1;
        int descriptors = P + (owner + 1) * H + 1;
        int attributes = P + s * H + (nCols + nParams) * D + 1;
        int rvl = attributes + StructTypes.attributeCount(columns) * D;
        int rvlWords = counts == null ? 0 : 3 + counts.length;
        int re = rvl + rvlWords - 1;
        w.set(4, s);
        w.set(5, P);
        w.set(6, H);
        w.set(7, D);
        w.set(8, counts == null ? 0 : rvl - 1);
        w.set(9, rvlWords);
        for (int k = 0; k < s; k++) {
            int h = headers + k * H + (k > owner ? (nCols + nParams) * D : 0);
            w.set(h, types[k]);
            w.set(h + 3, k == owner ? nCols : 0);
            w.set(h + 4, k == owner ? nParams : 0);
            if (cursorName != null && !cursorName.isEmpty()) {
                w.set(h + 5, names.size());
                w.set(h + 6, nchar(names, cursorName));
            }
        }
        for (int c = 0; c < nCols + nParams; c++) {
            TypeMap.Column col = columns.get(c);
            int d = descriptors + c * D;
            describe(w, col, d, c + 1);
            w.set(d + 3, names.size());
            w.set(d + 4, nchar(names, col.name));
            w.set(d + 5, col.table.isEmpty() || ids == null ? 0 : ids.idOf(col.catalog, col.schema, col.table));
            if (col.attributes != null)
                attributes = StructTypes.describeAttributes(w, names, col, d, attributes);
        }
        if (counts != null) {
            for (int k = 0; k < counts.length; k++)
                w.set(rvl + 3 + k, counts[k]);
            w.set(rvl, 0);
            w.set(rvl + 1, (int) sequence);
        }
        return w.finish(re, names.toByteArray());
    }

    /** Words 0-2, 6, 8 and 11 of the descriptor at d: type (negative when nullable), length, scale, ordinal, flags, mark. */
    private static void describe(Words w, TypeMap.Column col, int d, int ordinal) {
        w.set(d, col.nullable ? -col.code : col.code);
        w.set(d + 1, col.length);
        w.set(d + 2, col.scale);
        w.set(d + 6, ordinal);
        w.set(d + 8, col.flags);
        w.set(d + 11, col.mark);
    }

    /**
     * The description of ENTER (type 42): instead of columns, name entries whose words 3/4 are
     * offset and length: the ident first (at offset 0), then the password when there is one. With
     * one marker (header word 4 gives 1), the last entry is also the marker's descriptor; a
     * marker ident (null) keeps its place in the names as "?", so that a password alone lies past
     * offset 0, where the client takes it for the password.
     */
    static byte[] enterDescription(String ident, String password, TypeMap.Column marker) {
        Words w = new Words();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        w.set(4, 1);
        w.set(5, P);
        w.set(6, H);
        w.set(7, D);
        w.set(P + 1, ENTER);
        w.set(P + 1 + 3, (ident == null ? 0 : 1) + (password == null ? 0 : 1));
        w.set(P + 1 + 4, marker == null ? 0 : 1);
        int d = P + H + 1;
        if (ident == null)
            nchar(names, "?");
        else {
            w.set(d + 3, names.size());
            w.set(d + 4, nchar(names, ident));
        }
        if (password != null) {
            if (ident != null)
                d += D;
            w.set(d + 3, names.size());
            w.set(d + 4, nchar(names, password));
        }
        if (marker != null)
            describe(w, marker, d, 1);
        return w.finish(d + D - 1, names.toByteArray());
    }

    /**
     * An open H2 result that the driver fetches in blocks (request 137). Rows the driver asks for
     * from the row after the last one sent are read on; any other start row repositions a
     * scrollable H2 result (negative rows count from the end).
     */
    static final class Cursor {
        final ResultSet rs;
        final List<TypeMap.Column> columns;
        /** Rows read from rs so far; the row of rs is this one. */
        private int position;
        /** A row read and encoded that did not fit the last block. */
        private byte[] pending;
        private boolean exhausted;
        /** The number of rows once a fetch from the end (a negative start) has counted them, else -1. */
        private int counted = -1;

        Cursor(ResultSet rs) throws SQLException {
            this.rs = rs;
            this.columns = columns(rs.getMetaData());
        }

        /**
         * The block of the reply to 137, to be put at B+32 (B+24 carries {@link #total()}, B+28 0).
         * From row start on it holds as many rows as fit both byteBudget (the fetch size the driver
         * sends at B+20, in bytes) and capacityWords (the free offset of the request block, in
         * words from B+32), at least one row when it fits the capacity.
         */
        byte[] fetch(int start, int byteBudget, int capacityWords) throws SQLException {
            if (start != position + 1 - (pending != null ? 1 : 0)) {
                pending = null;
                exhausted = false;
                // Row -1 is the last row, so the block from -3 starts at row total - 2 (rs stands
                // just before it, as the loop below reads on with next()). The client places the
                // block at the row it asked for, so a start before row 1 gets no rows.
                if (start < 0) {
                    rs.last();
                    counted = rs.getRow();
                    start = counted + 1 + start < 1 ? counted + 1 : counted + 1 + start;
                }
                rs.absolute(start - 1);
                position = start - 1;
            }
            Words w = new Words();
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            int room = Math.max(0, capacityWords - 3) * 4;
            while (true) {
                byte[] row = pending;
                if (row == null) {
                    if (exhausted || !rs.next()) {
                        exhausted = true;
                        break;
                    }
                    position++;
                    row = encodeRow(rs, columns);
                }
                boolean first = rows.size() == 0;
                if (rows.size() + row.length > room || (!first && rows.size() + row.length > byteBudget)) {
                    pending = row;
                    if (first)
                        throw new SQLException("row " + position + " does not fit the fetch buffer", "HY000", Session.REPLY_TOO_LONG);
                    break;
                }
                pending = null;
                rows.write(row, 0, row.length);
            }
            if (pending == null && !exhausted) {
                // Looks one row ahead so that the last block already reports the total.
                if (rs.next()) {
                    position++;
                    pending = encodeRow(rs, columns);
                } else {
                    exhausted = true;
                }
            }
            byte[] data = rows.toByteArray();
            int hl = 3 + data.length / 4;
            w.set(1, hl);
            w.set(2, hl);
            w.set(3, capacityWords);
            return w.finishRows(data);
        }

        /** The total number of rows once all are read or counted, else -1 (reply word B+24 of 137). */
        int total() {
            return exhausted && pending == null ? position : counted;
        }

        /** Puts rs on row (from 1) for a positioned statement (145); the next fetch reads on from it. */
        void moveTo(int row) throws SQLException {
            if (!rs.absolute(row))
                throw new SQLException("the cursor is not on row " + row, "24000", -11004);
            position = row;
            pending = null;
            exhausted = false;
        }
    }

    /**
     * One row: a little-endian table of byte offsets from the row start (the table size, then
     * the end of each relocatable column, then the row end when the last column is fixed), the
     * values back to back, and zero bytes up to a multiple of 4.
     */
    static byte[] encodeRow(ResultSet rs, List<TypeMap.Column> columns) throws SQLException {
        int relocatable = 0;
        for (TypeMap.Column c : columns)
            if (c.relocatable)
                relocatable++;
        boolean lastFixed = !columns.isEmpty() && !columns.get(columns.size() - 1).relocatable;
        int[] table = new int[1 + relocatable + (lastFixed ? 1 : 0)];
        table[0] = 4 * table.length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int t = 1;
        for (TypeMap.Column c : columns) {
            c.write(rs, data);
            if (c.relocatable)
                table[t++] = table[0] + data.size();
        }
        if (lastFixed)
            table[t] = table[0] + data.size();
        int length = table[0] + data.size();
        byte[] row = new byte[(length + 3) & ~3];
        ByteBuffer le = ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; k < table.length; k++)
            le.putInt(4 * k, table[k]);
        System.arraycopy(data.toByteArray(), 0, row, table[0], data.size());
        return row;
    }

    /**
     * The block of the reply to 112 with sub-code 32 (26 before protocol 65), to be put at B+16:
     * for each column entry of the request (tag 0x4008, table id, column number, then maybe tag
     * 0x100A and a domain id) the catalog, schema, table and type names, and the domain name when
     * a domain was given. Word 3+k+1 holds the end offset of name k in bytes; the names, 3 bytes a
     * character, start after the header and offset words.
     *
     * @param request the request block words from B+16 (header length at word 1)
     */
    static byte[] columnInfo(int[] request, TableIds ids) {
        List<String> names = new ArrayList<>();
        int hl = request[0];
        for (int k = 4; k <= hl && k <= request.length; k++) {
            int tag = request[k - 1] & 0xFFFF;
            if (tag == 0x4008 && k + 2 <= request.length) {
                String[] t = ids.nameOf(request[k]);
                names.add(t[0]);
                names.add(t[1]);
                names.add(t[2]);
                names.add("");
                k += 2;
            } else if (tag == 0x200B && k + 1 <= request.length) {
                String[] t = StructTypes.nameOf(request[k]);
                names.add(t[0]);
                names.add(t[1]);
                k += 1;
            } else if (tag == 0x100A) {
                names.add("");
                k += 1;
            }
        }
        Words w = new Words();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int k = 0; k < names.size(); k++) {
            nchar(text, names.get(k));
            w.set(4 + k, text.size());
        }
        return w.finish(3 + names.size(), text.toByteArray());
    }

    /**
     * Table numbers for the descriptors (word 5), so that the column information request can name
     * a column's catalog, schema and table. One instance serves a session; 0 means no table.
     */
    static final class TableIds {
        private final Map<String, Integer> ids = new HashMap<>();
        private final List<String[]> names = new ArrayList<>();

        synchronized int idOf(String catalog, String schema, String table) {
            String key = catalog + "\u0000" + schema + "\u0000" + table;
            Integer id = ids.get(key);
            if (id == null) {
                names.add(new String[] {catalog, schema, table});
                id = names.size();
                ids.put(key, id);
            }
            return id;
        }

        /** Catalog, schema and table of an id; empty names for an unknown one. */
        synchronized String[] nameOf(int id) {
            return id >= 1 && id <= names.size() ? names.get(id - 1) : new String[] {"", "", ""};
        }
    }

    /** Appends s as 3-byte units and returns their number (the length the driver reads). */
    static int nchar(ByteArrayOutputStream out, String s) {
        int n = 0;
        for (int i = 0; i < s.length(); n++) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            TypeMap.putUnit(out, cp);
        }
        return n;
    }

    /** Decodes n 3-byte units at b[off] (text the driver sends, such as SQL). */
    static String nchar(byte[] b, int off, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            int p = off + 3 * i;
            sb.appendCodePoint((b[p] & 0xFF) << 16 | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF));
        }
        return sb.toString();
    }

    /** A block under construction: words by 1-based row, big-endian. */
    static final class Words {
        private int[] words = new int[64];
        private int used;

        void set(int row, int value) {
            if (row > words.length)
                words = java.util.Arrays.copyOf(words, Math.max(row, 2 * words.length));
            words[row - 1] = value;
            used = Math.max(used, row);
        }

        /**
         * Rows 1..re as words, then text from row re+1 padded to a whole word; word 1 (header
         * length) and word 3 (free offset) become the block's words, word 2 the row end re.
         */
        byte[] finish(int re, byte[] text) {
            int hl = re + (text.length + 3) / 4;
            set(1, hl);
            set(2, re);
            set(3, hl);
            byte[] b = new byte[4 * hl];
            for (int r = 1; r <= re; r++)
                putInt(b, 4 * (r - 1), r <= used ? words[r - 1] : 0);
            System.arraycopy(text, 0, b, 4 * re, text.length);
            return b;
        }

        /** The three header words, then the rows as they are (their tables are little-endian). */
        byte[] finishRows(byte[] rows) {
            byte[] b = new byte[12 + rows.length];
            for (int r = 1; r <= 3; r++)
                putInt(b, 4 * (r - 1), words[r - 1]);
            System.arraycopy(rows, 0, b, 12, rows.length);
            return b;
        }

        private static void putInt(byte[] b, int at, int v) {
            ByteBuffer.wrap(b).putInt(at, v);
        }
    }
}
