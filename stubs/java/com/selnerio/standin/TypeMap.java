// Stand-in for the database server, which can't be had here: maps H2 result columns onto the
// server's column descriptors and writes their values in the server's row format.
package com.selnerio.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

/**
 * The server's column types as H2 columns map onto them: one {@link Column} per result column
 * holds the descriptor words (type code, length, scale, flags) and writes a value of the current
 * H2 row as the driver reads it (protocol 80 and later: a flag byte 1 in front of text and bytes,
 * 0xFF as the first byte of a NULL, packed decimals for numbers, dates, times and intervals).
 */
final class TypeMap {

    /** Descriptor word 11 that turns BINARY(16) into a UUID. */
    static final int UUID_MARK = 8104;

    /** Longest declared VARCHAR/VARBINARY length passed on; no longer value fits a row block anyway. */
    static final int MAX_VARYING = 65535;

    /** Most digits a DECIMAL/NUMERIC column is declared with (H2's default is 100000). */
    static final int MAX_DECIMAL = 64;

    /** Digits carried by the server's packed forms of SMALLINT, INTEGER, BIGINT, REAL and DOUBLE. */
    static final int SMALLINT_DIGITS = 5, INTEGER_DIGITS = 10, BIGINT_DIGITS = 19, REAL_DIGITS = 9,
            DOUBLE_DIGITS = 17;

    /** Digits that a leading interval field gains in the smallest unit (months or seconds). */
    private static final int[] INTERVAL_WIDTH = {2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};

    /** The interval qualifiers in the order of the server's codes 15 to 27. */
    private static final String[] INTERVAL_NAMES = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE",
            "SECOND", "YEAR TO MONTH", "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND",
            "HOUR TO MINUTE", "HOUR TO SECOND", "MINUTE TO SECOND"};

    private TypeMap() {
    }

    /** One result column: its descriptor words and its value writer. */
    static final class Column {
        /** Server type code (positive; the descriptor carries it negated when nullable). */
        int code;
        /** Descriptor word 1: length in chars or bytes, or digits. */
        int length;
        /** Descriptor word 2: scale or fraction digits. */
        int scale;
        /**
         * Descriptor word 8: 0x20 (writable) for a non-character column, 0x30 (definitely
         * writable) for a binary one.
         */
        int flags;
        /** Descriptor word 11 (8104 for a UUID). */
        int mark;
        boolean nullable;
        /** The column label, which the driver reports as name and label. */
        String name;
        /** H2's catalog, schema and table of the column; the table is "" for an expression. */
        String catalog, schema, table;
        /** 1-based position in the H2 result. */
        int index;
        /** True for the types whose length the row table gives (VARCHAR, VARBINARY, BLOB, CLOB). */
        boolean relocatable;
        /** The statement's maxFieldSize (139 B+72): longest VARCHAR/VARBINARY value sent, 0 for any. */
        int maxFieldSize;
        /** Bytes of a fixed column; unused for relocatable ones. */
        int width;
        /** A STRUCT column's attributes and type number (see StructTypes), else null and 0. */
        java.util.List<Column> attributes;
        int typeId;
        /** A STRUCT attribute's H2 type, which a parameter's attribute value is converted to. */
        org.h2.value.TypeInfo h2Type;

        /** Appends the value of this column in the current row of rs. */
        void write(ResultSet rs, ByteArrayOutputStream out) throws SQLException {
            switch (code) {
            case 39:
                writeChars(out, rs.getString(index), length, true);
                break;
            case 40:
                writeChars(out, rs.getString(index), maxFieldSize > 0 ? maxFieldSize : -1, false);
                break;
            case 2:
            case 4:
            case 31:
                writeDecimal(out, rs.getBigDecimal(index));
                break;
            case 6:
            case 7:
            case 32: {
                long v = rs.getLong(index);
                writeDecimal(out, rs.wasNull() ? null : BigDecimal.valueOf(v));
                break;
            }
            case 9: {
                float v = rs.getFloat(index);
                writeDecimal(out, rs.wasNull() ? null : new BigDecimal(Float.toString(v)));
                break;
            }
            case 10: {
                double v = rs.getDouble(index);
                writeDecimal(out, rs.wasNull() ? null : new BigDecimal(Double.toString(v)));
                break;
            }
            case 42: {
                boolean v = rs.getBoolean(index);
                out.write(rs.wasNull() ? 0xFF : v ? 0xC0 : 0x80);
                break;
            }
            case 34:
                if (mark == UUID_MARK) {
                    UUID u = rs.getObject(index, UUID.class);
                    writeBytes(out, u == null ? null : uuidBytes(u), 16);
                } else {
                    writeBytes(out, rs.getBytes(index), length);
                }
                break;
            case 35: {
                byte[] b = rs.getBytes(index);
                writeBytes(out, b != null && maxFieldSize > 0 && b.length > maxFieldSize
                        ? java.util.Arrays.copyOf(b, maxFieldSize) : b, -1);
                break;
            }
            case 37:
            case 41:
                LobHandler.write(this, rs, out);
                break;
            case 36:
                StructTypes.write(this, rs, out);
                break;
            case 12: {
                LocalDate d = rs.getObject(index, LocalDate.class);
                writeTemporal(out, d == null ? null : digits(d.getYear(), 4) + digits(d.getMonthValue(), 2)
                        + digits(d.getDayOfMonth(), 2), 8);
                break;
            }
            case 13: {
                LocalTime t = rs.getObject(index, LocalTime.class);
                writeTemporal(out, t == null ? null : timeDigits(t), 6);
                break;
            }
            case 14: {
                LocalDateTime t = rs.getObject(index, LocalDateTime.class);
                writeTemporal(out, t == null ? null : digits(t.getYear(), 4) + digits(t.getMonthValue(), 2)
                        + digits(t.getDayOfMonth(), 2) + timeDigits(t.toLocalTime()), 14);
                break;
            }
            default:
                if (code >= 15 && code <= 27) {
                    writeDecimal(out, intervalValue(rs.getObject(index), code, scale));
                } else {
                    throw new SQLException("no value writer for type code " + code);
                }
            }
        }

        /** Flag byte and text, 3 bytes a character; a fixed column is padded with blanks to n. */
        private void writeChars(ByteArrayOutputStream out, String s, int n, boolean pad) {
            if (s == null) {
                writeNull(out);
                return;
            }
            out.write(1);
            int units = ResultEncoder.nchar(out, n < 0 || s.codePointCount(0, s.length()) <= n ? s
                    : s.substring(0, s.offsetByCodePoints(0, n)));
            for (; pad && units < n; units++)
                putUnit(out, ' ');
        }

        /** Flag byte and bytes; a fixed column is padded with zero bytes to n. */
        private void writeBytes(ByteArrayOutputStream out, byte[] b, int n) {
            if (b == null) {
                writeNull(out);
                return;
            }
            out.write(1);
            int len = n < 0 ? b.length : Math.min(n, b.length);
            out.write(b, 0, len);
            for (int i = len; i < n; i++)
                out.write(0);
        }

        /** The packed decimal of v in this column's width (the digits beyond it rounded). */
        private void writeDecimal(ByteArrayOutputStream out, BigDecimal v) {
            if (v == null) {
                writeNull(out);
                return;
            }
            int digitRoom = 1 + 2 * (width - 2);
            if (v.precision() > digitRoom)
                v = v.round(new MathContext(digitRoom, RoundingMode.HALF_UP));
            if (v.signum() == 0) {
                packed(out, false, "", 0);
                return;
            }
            BigDecimal u = v.abs().stripTrailingZeros();
            String d = u.unscaledValue().toString();
            packed(out, v.signum() < 0, d, d.length() - u.scale());
        }

        /**
         * A date or time as the packed decimal of its digit string: DATE yyyymmdd, TIME hhmmss and
         * TIMESTAMP yyyymmddhhmmss (intDigits long), followed by the fraction digits.
         */
        private void writeTemporal(ByteArrayOutputStream out, String d, int intDigits) {
            if (d == null) {
                writeNull(out);
                return;
            }
            int lead = 0;
            while (lead < d.length() && d.charAt(lead) == '0')
                lead++;
            int end = d.length();
            while (end > lead && d.charAt(end - 1) == '0')
                end--;
            packed(out, false, d.substring(lead, end), intDigits - lead);
        }

        /** hhmmss and the first scale digits of the nanoseconds. */
        private String timeDigits(LocalTime t) {
            return digits(t.getHour(), 2) + digits(t.getMinute(), 2) + digits(t.getSecond(), 2)
                    + digits(t.getNano(), 9).substring(0, scale);
        }

        /**
         * Writes 0.d1d2... x 10^exp in width bytes: the 12-bit exp+3072 in byte 0 and the high nibble
         * of byte 1, d1 in the low nibble of byte 1, two digits a byte after that, zero padding.
         * A negative value has every byte inverted. No digits means zero: 0x80 and zero bytes.
         */
        private void packed(ByteArrayOutputStream out, boolean negative, String d, int exp) {
            byte[] b = new byte[width];
            if (d.isEmpty()) {
                b[0] = (byte) 0x80;
            } else {
                int h = exp + 3072;
                b[0] = (byte) (h >> 4);
                b[1] = (byte) ((h << 4) | (d.charAt(0) - '0'));
                for (int i = 1; i < d.length(); i++) {
                    int nibble = d.charAt(i) - '0';
                    int at = 1 + (i + 1) / 2;
                    b[at] |= (byte) ((i & 1) == 1 ? nibble << 4 : nibble);
                }
                if (negative)
                    for (int i = 0; i < width; i++)
                        b[i] = (byte) ~b[i];
            }
            out.write(b, 0, width);
        }

        /** A NULL: 0xFF over the fixed width, or the single byte 0xFF for a relocatable column. */
        void writeNull(ByteArrayOutputStream out) {
            for (int i = relocatable ? 1 : width; i > 0; i--)
                out.write(0xFF);
        }
    }

    /**
     * Maps column i of an H2 result onto the server's descriptor. Types the server has no code for
     * (time zones, arrays, JSON...) travel as NATIONAL CHARACTER VARYING
     * text, which is what H2's getString gives for them.
     */
    static Column column(ResultSetMetaData md, int i) throws SQLException {
        Column c = new Column();
        c.index = i;
        c.name = md.getColumnLabel(i);
        c.catalog = nonNull(md.getCatalogName(i));
        c.schema = nonNull(md.getSchemaName(i));
        c.table = nonNull(md.getTableName(i));
        c.nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
        c.flags = 0x20;
        int precision = md.getPrecision(i);
        int scale = Math.max(0, md.getScale(i));
        String typeName = nonNull(md.getColumnTypeName(i));
        switch (md.getColumnType(i)) {
        case Types.CHAR:
        case Types.NCHAR:
            // H2 keeps no NCHAR apart from CHAR and holds all text in Unicode, so every character
            // column is sent as the server's NATIONAL form (3 bytes a character).
            c.code = 39;
            c.length = Math.max(1, Math.min(precision, MAX_VARYING));
            c.flags = 0;
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            if (typeName.equals("DECFLOAT")) {
                // H2 reports DECFLOAT as NUMERIC with scale 0; the server's FLOAT(p) keeps its point.
                c.code = 4;
                c.length = Math.max(1, Math.min(precision, MAX_DECIMAL));
                break;
            }
            c.code = md.getColumnType(i) == Types.DECIMAL ? 2 : 31;
            c.length = Math.max(1, Math.min(precision, MAX_DECIMAL));
            c.scale = Math.min(scale, c.length);
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
            c.code = 7;
            c.length = SMALLINT_DIGITS;
            break;
        case Types.INTEGER:
            c.code = 6;
            c.length = INTEGER_DIGITS;
            break;
        case Types.BIGINT:
            c.code = 32;
            c.length = BIGINT_DIGITS;
            break;
        case Types.REAL:
            c.code = 9;
            c.length = REAL_DIGITS;
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            // H2 reports FLOAT(p) with p <= 24 as REAL and the rest as DOUBLE PRECISION.
            c.code = typeName.equals("REAL") ? 9 : 10;
            c.length = c.code == 9 ? REAL_DIGITS : DOUBLE_DIGITS;
            break;
        case Types.BOOLEAN:
        case Types.BIT:
            c.code = 42;
            break;
        case Types.BINARY:
            c.code = 34;
            c.flags = 0x30;
            if (typeName.equals("UUID")) {
                c.length = 16;
                c.mark = UUID_MARK;
            } else {
                c.length = Math.max(1, Math.min(precision, MAX_VARYING));
            }
            break;
        case Types.VARBINARY:
            c.code = 35;
            c.flags = 0x30;
            c.length = Math.max(1, Math.min(precision, MAX_VARYING));
            break;
        case Types.BLOB:
        case Types.CLOB:
        case Types.NCLOB:
            // BLOB, and every CLOB as the server's national form (NCLOB, 3 bytes a character); the
            // declared length is a long split over words 1 (high) and 2 (low).
            c.code = md.getColumnType(i) == Types.BLOB ? 37 : 41;
            c.length = 0;
            c.scale = Math.max(1, precision);
            c.flags = c.code == 37 ? 0x30 : 0;
            break;
        case Types.DATE:
            c.code = 12;
            c.length = 8;
            break;
        case Types.TIME:
            c.code = 13;
            c.scale = Math.min(scale, 9);
            c.length = 6 + c.scale;
            break;
        case Types.TIMESTAMP:
            c.code = 14;
            c.scale = Math.min(scale, 9);
            c.length = 14 + c.scale;
            break;
        default:
            if (StructTypes.describe(c, md, i))
                return c;
            int q = typeName.startsWith("INTERVAL ")
                    ? java.util.Arrays.asList(INTERVAL_NAMES).indexOf(typeName.substring(9)) : -1;
            if (q >= 0) {
                c.code = 15 + q;
                c.scale = Math.min(scale, 9);
                c.length = precision + INTERVAL_WIDTH[q] + c.scale;
            } else {
                // VARCHAR and NVARCHAR, and every type without a code of its own.
                c.code = 40;
                c.length = Math.max(1, Math.min(precision, MAX_VARYING));
                c.flags = 0;
            }
        }
        c.relocatable = c.code == 40 || c.code == 35 || c.code == 37 || c.code == 41;
        c.width = widthOf(c);
        return c;
    }

    /** Bytes of a fixed column as the driver counts them (getDataLength). */
    private static int widthOf(Column c) {
        switch (c.code) {
        case 39:
            return 1 + 3 * c.length;
        case 34:
            return 1 + c.length;
        case 42:
            return 1;
        case 37:
        case 41:
            return LobHandler.WIDTH;
        case 40:
        case 35:
            return 1;
        default:
            // Packed decimals: numbers, dates, times, timestamps and intervals.
            return 2 + c.length / 2;
        }
    }

    /**
     * An H2 interval as one number in its smallest unit: months for YEAR and MONTH qualifiers,
     * else seconds with scale fraction digits.
     */
    static BigDecimal intervalValue(Object o, int code, int scale) {
        if (o == null)
            return null;
        org.h2.api.Interval v = (org.h2.api.Interval) o;
        BigDecimal r;
        if (code == 15 || code == 16 || code == 21) {
            r = BigDecimal.valueOf(Math.abs(v.getYears()) * 12 + Math.abs(v.getMonths()));
        } else {
            long s = ((Math.abs(v.getDays()) * 24 + Math.abs(v.getHours())) * 60 + Math.abs(v.getMinutes())) * 60
                    + Math.abs(v.getSeconds());
            r = BigDecimal.valueOf(s).add(BigDecimal.valueOf(Math.abs(v.getNanosOfSecond()), 9))
                    .setScale(scale, RoundingMode.DOWN);
        }
        return v.isNegative() ? r.negate() : r;
    }

    /** The three-byte big-endian unit of one code point, as the driver's NCHAR decoder reads it. */
    static void putUnit(ByteArrayOutputStream out, int cp) {
        out.write(cp >> 16);
        out.write(cp >> 8);
        out.write(cp);
    }

    static byte[] uuidBytes(UUID u) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * i));
            b[8 + i] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return b;
    }

    private static String digits(int v, int n) {
        String s = Integer.toString(v);
        while (s.length() < n)
            s = "0" + s;
        return s;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
