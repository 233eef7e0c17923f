// Stand-in for the database server, which can't be had here: a statement compiled by request 139
// in describe-only mode, kept under its handle and run with the parameter rows of 137, 138 and 140.
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One prepared statement: its H2 statement, its result columns and its parameter descriptors.
 * <p>
 * A parameter row, as the driver writes it (its parameter layout and column setters): a
 * little-endian table of byte offsets from the row start (the table size, then the end of each
 * relocatable parameter, then the row end when the last parameter is fixed), then the values back
 * to back in the result-row encodings, the row padded to a whole word. Rows of a batch follow each
 * other; where they start is given with each request. {@link #readRow} walks a row and
 * {@link #value} decodes each value, one case a type code.
 * <p>
 * H2 routines have no OUT parameters, so a call is mapped plainly onto what H2 has:
 * {@code {call p(a1, ..., ?, ?)}} runs {@code CALL p(a1, ...)} with as many leading arguments as the
 * routine takes, and the markers after them are OUT parameters, taken in order from the columns of
 * the first row that the routine returns; in {@code {? = call f(...)}} the leading marker is the
 * OUT parameter that takes the function's value (column 1).
 */
final class PreparedHandler {

    /** Descriptor flags of an OUT parameter (the driver reads them from the result row). */
    static final int OUT = 0x200;

    final PreparedStatement statement;
    final List<TypeMap.Column> columns;
    final List<TypeMap.Column> params = new ArrayList<>();
    /** For a call: the OUT parameters as columns of the routine's result, else null. */
    private List<TypeMap.Column> outs;

    private PreparedHandler(PreparedStatement statement, List<TypeMap.Column> columns) {
        this.statement = statement;
        this.columns = columns;
    }

    /** Compiles sql (of statement type code type) in h2 without running it. */
    static PreparedHandler describe(Connection h2, String sql, int type) throws SQLException {
        if (type == ResultEncoder.CALL)
            return describeCall(h2, sql);
        // Scrollable, so that a fetch (137) may start at any row of a query's result; an INSERT
        // returns its generated keys instead, for the sequence value of 138.
        PreparedStatement ps = type == ResultEncoder.INSERT ? h2.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)
                : h2.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        try {
            ResultSetMetaData md = type == ResultEncoder.QUERY ? ps.getMetaData() : null;
            PreparedHandler p = new PreparedHandler(ps, md == null ? null : ResultEncoder.columns(md));
            ParameterMetaData pmd = ps.getParameterMetaData();
            for (int i = 1; i <= pmd.getParameterCount(); i++)
                p.params.add(parameter(pmd, i));
            return p;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * A call: {@code [? =] call name(args)} in optional braces. The routine takes the longest run
     * of leading arguments that H2 accepts; later arguments must be markers and are OUT.
     */
    private static PreparedHandler describeCall(Connection h2, String sql) throws SQLException {
        String s = sql.trim();
        if (s.startsWith("{") && s.endsWith("}"))
            s = s.substring(1, s.length() - 1).trim();
        boolean function = s.startsWith("?");
        if (function)
            s = s.substring(s.indexOf('=') + 1).trim();
        s = s.substring(4).trim();
        int open = s.indexOf('(');
        String name = open < 0 ? s : s.substring(0, open).trim();
        List<String> args = open < 0 ? List.of() : arguments(s.substring(open + 1, s.lastIndexOf(')')));
        SQLException failure = null;
        for (int in = args.size(); in >= 0; in--) {
            boolean outsAreMarkers = args.subList(in, args.size()).stream().allMatch("?"::equals);
            if (!outsAreMarkers)
                break;
            PreparedStatement ps;
            try {
                ps = h2.prepareStatement("CALL " + name + "(" + String.join(", ", args.subList(0, in)) + ")");
            } catch (SQLException e) {
                if (failure == null)
                    failure = e;
                continue;
            }
            PreparedHandler p = new PreparedHandler(ps, null);
            p.outs = ResultEncoder.columns(ps.getMetaData());
            ParameterMetaData pmd = ps.getParameterMetaData();
            int outCount = args.size() - in + (function ? 1 : 0);
            if (outCount > p.outs.size()) {
                ps.close();
                throw new SQLException("the routine " + name + " returns fewer than " + outCount + " values", "42000", -4005);
            }
            p.outs = new ArrayList<>(p.outs.subList(0, outCount));
            int out = 0;
            if (function)
                p.params.add(outParameter(p.outs.get(out++)));
            List<TypeMap.Column> declared = declared(h2, name, in);
            for (int i = 0, marker = 0; i < in; i++)
                if (args.get(i).equals("?"))
                    p.params.add(declared != null ? declared.get(i) : parameter(pmd, ++marker));
            while (out < outCount)
                p.params.add(outParameter(p.outs.get(out++)));
            return p;
        }
        throw failure != null ? failure : new SQLException("cannot call " + sql, "42000", -4005);
    }

    /**
     * The descriptor of IN parameter i, as TypeMap maps a result column; a floating one (FLOAT,
     * REAL, DOUBLE), or a floating attribute of a struct, has scale -1, no fixed scale, so that the
     * driver rounds its digits to the precision rather than refusing a fraction.
     */
    private static TypeMap.Column parameter(ParameterMetaData pmd, int i) throws SQLException {
        return floating(TypeMap.column(asColumns(k -> new Object[] {pmd.getParameterType(k),
                pmd.getParameterTypeName(k), length(pmd, k), pmd.getScale(k), pmd.isNullable(k)}), i));
    }

    /**
     * The precision of parameter i. H2 reports 0 for a character or binary marker inside a
     * function call (even cast(? as varchar(20))); taken as it is, that length would refuse every
     * value, so such a marker gets a plain maximum, {@link TypeMap#MAX_VARYING}.
     */
    private static int length(ParameterMetaData pmd, int i) throws SQLException {
        switch (pmd.getParameterType(i)) {
        case java.sql.Types.CHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR:
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
            return pmd.getPrecision(i) == 0 ? TypeMap.MAX_VARYING : pmd.getPrecision(i);
        default:
            return pmd.getPrecision(i);
        }
    }

    private static TypeMap.Column floating(TypeMap.Column p) {
        if (p.code == 4 || p.code == 9 || p.code == 10)
            p.scale = -1;
        if (p.attributes != null)
            p.attributes.forEach(PreparedHandler::floating);
        return p;
    }

    /** What {@link #asColumns} reads of parameter i: JDBC type, type name, precision, scale, nullability. */
    private interface Description {
        Object[] of(int i) throws SQLException;
    }

    /**
     * The declared parameters of the routine name that takes count arguments, from H2's
     * procedure columns (H2 does not type a marker that is a routine argument); null when H2 lists
     * no such routine (a built-in function).
     */
    private static List<TypeMap.Column> declared(Connection h2, String name, int count) throws SQLException {
        String routine = name.substring(name.lastIndexOf('.') + 1);
        routine = routine.startsWith("\"") ? routine.replace("\"", "") : routine.toUpperCase(java.util.Locale.ROOT);
        java.util.Map<String, List<TypeMap.Column>> bySignature = new java.util.HashMap<>();
        try (ResultSet rs = h2.getMetaData().getProcedureColumns(null, null, routine, null)) {
            while (rs.next()) {
                if (rs.getInt("COLUMN_TYPE") != java.sql.DatabaseMetaData.procedureColumnIn)
                    continue;
                Object[] v = {rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("PRECISION"),
                        rs.getInt("SCALE"), rs.getInt("NULLABLE")};
                List<TypeMap.Column> list = bySignature.computeIfAbsent(rs.getString("SPECIFIC_NAME"), k -> new ArrayList<>());
                list.add(floating(TypeMap.column(asColumns(i -> v), list.size() + 1)));
            }
        }
        return bySignature.values().stream().filter(l -> l.size() == count).findFirst().orElse(null);
    }

    /** The descriptor of an OUT parameter: its result column's, flagged OUT. */
    private static TypeMap.Column outParameter(TypeMap.Column c) {
        TypeMap.Column p = new TypeMap.Column();
        p.code = c.code;
        p.length = c.length;
        p.scale = c.scale;
        p.flags = c.flags | OUT;
        p.mark = c.mark;
        p.nullable = c.nullable;
        p.name = c.name;
        p.catalog = p.schema = p.table = "";
        p.index = c.index;
        p.relocatable = c.relocatable;
        p.width = c.width;
        return p;
    }

    /** The arguments of a call, split at top-level commas. */
    private static List<String> arguments(String text) {
        return text.isBlank() ? List.of() : QueryHandler.pieces(text, ',').stream().map(String::trim).toList();
    }

    /** Parameter descriptions seen as result columns, so that TypeMap maps them alike. */
    private static ResultSetMetaData asColumns(Description d) {
        return (ResultSetMetaData) Proxy.newProxyInstance(PreparedHandler.class.getClassLoader(),
                new Class<?>[] {ResultSetMetaData.class}, (proxy, method, a) -> {
                    switch (method.getName()) {
                    case "getColumnType": return d.of((Integer) a[0])[0];
                    case "getColumnTypeName": return d.of((Integer) a[0])[1];
                    case "getPrecision": return d.of((Integer) a[0])[2];
                    case "getScale": return d.of((Integer) a[0])[3];
                    case "isNullable": return d.of((Integer) a[0])[4];
                    default: return "";
                    }
                });
    }

    /**
     * Request 137 from row 1 on a prepared query, in a fresh block (its row 4 at B+44 holds 4, as
     * the driver writes it for each execution; a later fetch has row data there): runs the query
     * with the parameter row at B+48 (row 5 of the block at B+32) and returns the result to fetch
     * from.
     */
    ResultEncoder.Cursor open(byte[] req) throws SQLException {
        bind(req, 48);
        return new ResultEncoder.Cursor(statement.executeQuery());
    }

    /**
     * Request 138: B+16 handle, B+24 the number of parameter rows, the rows from B+52 (row 5 of
     * the block at B+36; row 4 holds 4). Reply: B+24 the rows run; the block at B+36 holds one row-count entry (key
     * 1 << 24 | 101, count) a row run and the last sequence value (key 2 << 24 | 201, the long as two
     * words; 0 when no row generated an identity value), then the callbacks the rows raised ({@link Callbacks}). A failing row throws {@link RowFailure}, whose reply carries
     * its zero-based index at B+24 and the counts before it.
     */
    byte[] execute(byte[] req) throws SQLException {
        int rows = ByteBuffer.wrap(req).getInt(24);
        int[] counts = new int[rows];
        int at = 52;
        long sequence = 0;
        Callbacks.clear();
        for (int r = 0; r < rows; r++) {
            at = bind(req, at);
            try {
                counts[r] = Math.max(0, statement.executeUpdate());
                sequence = QueryHandler.generated(statement, sequence);
            } catch (SQLException e) {
                throw new RowFailure(e, countReply(req, counts, r, sequence));
            }
        }
        return Callbacks.append(countReply(req, counts, rows, sequence));
    }

    byte[] countReply(byte[] req, int[] counts, int rows, long sequence) {
        ByteBuffer reply = ByteBuffer.wrap(new byte[60 + 8 * rows]);
        reply.put(0, req, 0, 24);
        reply.putInt(0, reply.capacity()).putInt(8, 0).putInt(20, 0).putInt(24, rows);
        reply.putInt(36, 6 + 2 * rows).putInt(40, 6 + 2 * rows).putInt(44, ByteBuffer.wrap(req).getInt(44));
        for (int r = 0; r < rows; r++)
            reply.putInt(48 + 8 * r, 1 << 24 | 101).putInt(52 + 8 * r, counts[r]);
        reply.putInt(48 + 8 * rows, 2 << 24 | 201).putLong(52 + 8 * rows, sequence);
        return reply.array();
    }

    /**
     * Request 140, a call: B+16 handle, the parameter row at B+44 (row 4 of the block at B+32).
     * Reply: B+24 0, the OUT values as one row at B+44 of the block at B+32.
     */
    byte[] call(byte[] req) throws SQLException {
        bind(req, 44);
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        boolean got = false;
        if (statement.execute()) {
            try (ResultSet rs = statement.getResultSet()) {
                got = rs.next();
                if (got)
                    row.writeBytes(ResultEncoder.encodeRow(rs, outs));
            }
        }
        if (!got)
            row.writeBytes(new byte[] {4, 0, 0, 0});
        byte[] data = row.toByteArray();
        ByteBuffer reply = ByteBuffer.wrap(new byte[44 + data.length]);
        reply.put(0, req, 0, 24);
        reply.putInt(0, reply.capacity()).putInt(8, 0).putInt(20, 0).putInt(24, 0);
        int hl = 3 + data.length / 4;
        reply.putInt(32, hl).putInt(36, 3).putInt(40, Math.max(hl, ByteBuffer.wrap(req).getInt(40)));
        reply.put(44, data);
        return reply.array();
    }

    /** Binds the parameter row at byte at and returns the offset of the row after it. */
    private int bind(byte[] req, int at) throws SQLException {
        int in = 0;
        for (TypeMap.Column p : params)
            if ((p.flags & OUT) == 0)
                in++;
        if (in == 0)
            return at;
        Object[] values = readRow(req, at);
        int i = 0;
        for (TypeMap.Column p : params)
            if ((p.flags & OUT) == 0) {
                statement.setObject(i + 1, values[i]);
                i++;
            }
        int end = le(req, at + le(req, at) - 4);
        return at + ((end + 3) & ~3);
    }

    /** The values of the parameter row at byte at, one an IN parameter (see the class comment). */
    Object[] readRow(byte[] req, int at) {
        List<Object> values = new ArrayList<>();
        int pos = at + le(req, at);
        int entry = 1;
        for (TypeMap.Column p : params) {
            if ((p.flags & OUT) != 0)
                continue;
            int end = p.relocatable ? at + le(req, at + 4 * entry++) : pos + p.width;
            values.add(req[pos] == (byte) 0xFF ? null : value(p, req, pos, end));
            pos = end;
        }
        return values.toArray();
    }

    /** The value of parameter p in bytes from..to (the flag byte or packed decimal included). */
    private static Object value(TypeMap.Column p, byte[] b, int from, int to) {
        switch (p.code) {
        case 39:
        case 40:
            return ResultEncoder.nchar(b, from + 1, (to - from - 1) / 3);
        case 34:
        case 35: {
            byte[] v = java.util.Arrays.copyOfRange(b, from + 1, to);
            if (p.mark != TypeMap.UUID_MARK)
                return v;
            ByteBuffer u = ByteBuffer.wrap(v);
            return new UUID(u.getLong(), u.getLong());
        }
        case 42:
            return b[from] == (byte) 0xC0;
        case 37:
        case 41:
            return LobHandler.parameter(p, b, from, to);
        case 36: {
            Object[] v = new Object[p.attributes.size()];
            int at = from + 1;
            for (int k = 0; k < v.length; k++) {
                TypeMap.Column a = p.attributes.get(k);
                v[k] = b[at] == (byte) 0xFF ? null : value(a, b, at, at + a.width);
                at += a.width;
            }
            return StructTypes.row(p.attributes, v);
        }
        case 12: {
            long d = unpack(b, from, to - from).longValue();
            return LocalDate.of((int) (d / 10000), (int) (d / 100 % 100), (int) (d % 100));
        }
        case 13:
            return time(unpack(b, from, to - from));
        case 14: {
            BigDecimal v = unpack(b, from, to - from);
            long d = v.movePointLeft(6).longValue();
            return LocalDateTime.of(LocalDate.of((int) (d / 10000), (int) (d / 100 % 100), (int) (d % 100)),
                    time(v.subtract(BigDecimal.valueOf(d).movePointRight(6))));
        }
        default:
            return unpack(b, from, to - from);
        }
    }

    /** hhmmss.fffffffff as a time of day. */
    private static LocalTime time(BigDecimal v) {
        long t = v.longValue();
        int nanos = v.subtract(BigDecimal.valueOf(t)).movePointRight(9).intValue();
        return LocalTime.of((int) (t / 10000), (int) (t / 100 % 100), (int) (t % 100), nanos);
    }

    /**
     * The packed decimal of width bytes at from: 0.d1d2... x 10^(H-3072), H the 12 bits in byte 0
     * and the high nibble of byte 1; every byte inverted when H < 0x800 (a negative value).
     */
    static BigDecimal unpack(byte[] b, int from, int width) {
        byte[] v = java.util.Arrays.copyOfRange(b, from, from + width);
        int h = (v[0] & 255) << 4 | (v[1] & 255) >> 4;
        boolean negative = h < 0x800;
        if (negative)
            for (int i = 0; i < width; i++)
                v[i] = (byte) ~v[i];
        h = (v[0] & 255) << 4 | (v[1] & 255) >> 4;
        StringBuilder digits = new StringBuilder().append(v[1] & 15);
        for (int i = 2; i < width; i++)
            digits.append((v[i] & 255) >> 4).append(v[i] & 15);
        BigDecimal r = new BigDecimal(new BigInteger(digits.toString()), digits.length() - (h - 3072));
        r = r.signum() == 0 ? BigDecimal.ZERO : r.stripTrailingZeros();
        return negative ? r.negate() : r;
    }

    /** The little-endian word at byte at (the row tables). */
    private static int le(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    /** A failing row of 138: the H2 error, and the reply that carries the row and the counts before it. */
    static final class RowFailure extends SQLException {
        final transient byte[] reply;

        RowFailure(SQLException cause, byte[] reply) {
            super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
            this.reply = reply;
        }
    }
}
