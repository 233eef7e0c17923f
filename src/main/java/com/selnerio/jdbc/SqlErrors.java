package com.selnerio.jdbc;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.BatchUpdateException;
import java.util.Properties;

/**
 * The driver's static helper: it builds the driver's exceptions and warnings from an error code
 * and holds the small text, word and character-set utilities. ErrorFactory, Util and DriverUtil
 * are the same helper under other names (they extend this class), so every operation is written
 * once here; the names that differ are one-line aliases.
 *
 * Error texts: the code is looked up in ErrorMappings.dat for its message number and SQLSTATE,
 * the text comes from MessageText, and "{0}", "{1}", ... are replaced by the arguments in order.
 * Codes missing from the table (server statuses passed through) read "Error code: args" with
 * SQLSTATE HY000. Driver errors carry position and length -1.
 *
 * Character codecs: encoding 1 is one byte per char (ISO-8859-1), 3 is a big-endian three-byte
 * code point per character ("NCHAR"), 4 is UTF-8. The decoders that fill a char array return
 * the source position in the high and the output position in the low half of a long:
 * ((long) srcPos << 32) | dstPos.
 */
class SqlErrors {

    /** Driver version as DatabaseMetaData.getDriverVersion reports it, without versionSuffix. */
    static final String VERSION = "3.42.3 (36950)";

    /** Code used for every "value cannot be converted to the column type" error (SQLSTATE 22018). */
    static final int CONVERSION_ERROR = -22021;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    SqlErrors() {
    }

    //--------------------------------------------------------------------------
    // Exceptions
    //--------------------------------------------------------------------------

    /**
     * The driver exception for code. args are the message arguments {0}, {1}, ... (any value,
     * printed with String.valueOf; a String[] is taken as the argument list). A Throwable as the
     * last argument becomes the cause and is not printed.
     */
    static SQLException error(int code, Object... args) {
        int n = args.length;
        Throwable cause = null;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            cause = (Throwable) args[--n];
        }
        String text = null;
        String state = "HY000";
        if (isKnownCode(code)) {
            text = MessageText.getErrorText(ErrorMappings.getStateCode(code));
            state = ErrorMappings.getSqlState(code);
        }
        if (text == null || text.length() == 0) {
            StringBuilder b = new StringBuilder("Error ").append(code);
            for (int i = 0; i < n; i++) {
                b.append(i == 0 ? ": " : ", ").append(args[i]);
            }
            text = b.toString();
        } else {
            text = substitute(text, args, n);
        }
        SQLException e = new SQLException(text, state, code, -1, -1);
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    static SQLException create(int code, Object... args) { return error(code, args); }
    static SQLException createError(int code, Object... args) { return error(code, args); }
    static SQLException fromCode(int code, Object... args) { return error(code, args); }
    static SQLException newException(int code, Object... args) { return error(code, args); }
    static SQLException createWithText(int code, Object... args) { return error(code, args); }
    static SQLException createWithNumber(int code, Object... args) { return error(code, args); }
    static SQLException errorWithValue(int code, Object... args) { return error(code, args); }
    static SQLException errorWithArg(int code, Object... args) { return error(code, args); }
    static SQLException createErrorWithArg(int code, Object... args) { return error(code, args); }
    static SQLException errorWithValues(int code, Object... args) { return error(code, args); }
    static SQLException errorWithTypeAndValue(int code, Object... args) { return error(code, args); }
    static SQLException createErrorWithArgs(int code, Object... args) { return error(code, args); }
    static SQLException unsupported(int code, Object... args) { return error(code, args); }
    static SQLException errorWithPrecision(int code, Object... args) { return error(code, args); }
    static SQLException conversionError(int code, Object... args) { return error(code, args); }
    static SQLException wrap(int code, Object... args) { return error(code, args); }

    /**
     * value cannot be stored in (or read as) the column type typeCode; detail says why. SQLSTATE
     * 22018, which the date/time setters test before retrying with another literal form.
     */
    static SQLException conversionError(String value, int typeCode, String detail) {
        return error(CONVERSION_ERROR, value, typeName(typeCode), detail);
    }

    static SQLException castError(String value, int typeCode, String detail) { return conversionError(value, typeCode, detail); }
    static SQLException badFormat(String value, int typeCode, String detail) { return conversionError(value, typeCode, detail); }

    /** A login failure reported by a component of the driver (the SRP handshake). */
    static SQLException externalError(String component, String message) {
        SQLException e = error(-14006);
        return new SQLException(e.getMessage() + " (" + component + ": " + message + ")",
                e.getSQLState(), e.getErrorCode(), -1, -1);
    }

    /** The request timed out: the server's timeout status -16229. */
    static SQLException timeoutError() {
        return error(-16229);
    }

    /**
     * A failed batch. The message is prefix + ": " + the message of e (e's alone for a null
     * prefix); state and code are e's, and e is the cause and the next exception.
     */
    static BatchUpdateException batchError(java.sql.SQLException e, String prefix, int[] updateCounts) {
        String message = prefix == null ? e.getMessage() : prefix + ": " + e.getMessage();
        BatchUpdateException b = new BatchUpdateException(message, e.getSQLState(), e.getErrorCode(), updateCounts, e);
        b.setNextException(e);
        return b;
    }

    /** The warning with the message, SQLSTATE, code (and position and length) of e. */
    static SQLWarning toWarning(java.sql.SQLException e) {
        int position = -1;
        int length = -1;
        if (e instanceof SQLException) {
            position = ((SQLException) e).getErrorPosition();
            length = ((SQLException) e).getErrorLength();
        }
        return new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), position, length);
    }

    /** e for methods that may throw only IOException; e is the cause. */
    static IOException toIOException(java.sql.SQLException e) {
        return new IOException(e.getMessage(), e);
    }

    /** e for methods that may not throw it; the message names the class where it happened. */
    static RuntimeException wrapUnchecked(Class<?> where, java.sql.SQLException e) {
        return new RuntimeException(where.getName() + ": " + e.getMessage(), e);
    }

    private static boolean isKnownCode(int code) {
        short[] codes = ErrorMappings.getErrorCodes();
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == code)
                    return true;
            }
        }
        return false;
    }

    /**
     * Replaces each "{k}" by argument k, or by nothing when fewer arguments were given. One pass,
     * so braces inside an argument are left alone.
     */
    private static String substitute(String text, Object[] args, int n) {
        StringBuilder b = new StringBuilder(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int close = ch == '{' ? text.indexOf('}', i) : -1;
            if (close > i + 1 && close - i <= 3 && isDigits(text, i + 1, close)) {
                int k = Integer.parseInt(text.substring(i + 1, close));
                if (k < n)
                    b.append(args[k]);
                i = close + 1;
            } else {
                b.append(ch);
                i++;
            }
        }
        return b.toString();
    }

    private static boolean isDigits(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    //--------------------------------------------------------------------------
    // Text and numbers
    //--------------------------------------------------------------------------

    /** n copies of c; "" for n <= 0. */
    static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder(Math.max(n, 0));
        for (int i = 0; i < n; i++)
            b.append(c);
        return b.toString();
    }

    /** s with blanks appended up to n characters; a longer s is returned whole. */
    static String pad(String s, int n) {
        return s + repeat(' ', n - s.length());
    }

    /** The decimal digits of v, zeros prepended up to width: padNumber(5, 2) is "05". */
    static String padNumber(long v, int width) {
        String s = String.valueOf(v);
        return repeat('0', width - s.length()) + s;
    }

    /** The first n characters of s. */
    static String truncate(String s, int n) {
        return (s == null || s.length() <= n) ? s : s.substring(0, n);
    }

    /** The SQL name of a column data type code, for messages. */
    static String typeName(int typeCode) {
        switch (typeCode) {
        case 1: return "CHARACTER";
        case 2: return "DECIMAL";
        case 3: case 6: case 28: case 29: return "INTEGER";
        case 4: case 8: return "FLOAT";
        case 7: case 30: return "SMALLINT";
        case 9: return "REAL";
        case 10: return "DOUBLE PRECISION";
        case 11: return "CHARACTER VARYING";
        case 12: return "DATE";
        case 13: return "TIME";
        case 14: return "TIMESTAMP";
        case 15: return "INTERVAL YEAR";
        case 16: return "INTERVAL MONTH";
        case 17: return "INTERVAL DAY";
        case 18: return "INTERVAL HOUR";
        case 19: return "INTERVAL MINUTE";
        case 20: return "INTERVAL SECOND";
        case 21: return "INTERVAL YEAR TO MONTH";
        case 22: return "INTERVAL DAY TO HOUR";
        case 23: return "INTERVAL DAY TO MINUTE";
        case 24: return "INTERVAL DAY TO SECOND";
        case 25: return "INTERVAL HOUR TO MINUTE";
        case 26: return "INTERVAL HOUR TO SECOND";
        case 27: return "INTERVAL MINUTE TO SECOND";
        case 31: return "NUMERIC";
        case 32: case 33: return "BIGINT";
        case 34: return "BINARY";
        case 35: return "BINARY VARYING";
        case 36: return "STRUCTURED TYPE";
        case 37: return "BINARY LARGE OBJECT";
        case 38: return "CHARACTER LARGE OBJECT";
        case 39: return "NATIONAL CHARACTER";
        case 40: return "NATIONAL CHARACTER VARYING";
        case 41: return "NATIONAL CHARACTER LARGE OBJECT";
        case 42: return "BOOLEAN";
        case 8104: return "BUILTIN.UUID";
        default: return "type " + typeCode;
        }
    }

    /** Bytes as hex digits for a message, cut to max characters. */
    static String toDisplayString(byte[] b, int max) {
        if (b == null)
            return "null";
        StringBuilder s = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length && s.length() < max; i++)
            s.append(hexHigh(b[i])).append(hexLow(b[i]));
        return truncate(s.toString(), max);
    }

    /** schema.name; name alone without a schema. */
    static String joinQualifiedName(String schema, String name) {
        return (schema == null || schema.length() == 0) ? name : schema + "." + name;
    }

    /** name qualified with defaultSchema unless it already holds a schema. */
    static String qualifyWithSchema(String defaultSchema, String name) {
        return (name == null || name.indexOf('.') >= 0) ? name : joinQualifiedName(defaultSchema, name);
    }

    /**
     * Writes value as width digit characters, zeros first, at buf[pos..] and returns width (0
     * when width <= 0). writeFraction(buf, 5, 3, 7) writes "007".
     */
    static int writeFraction(char[] buf, int pos, int width, int value) {
        for (int i = pos + width - 1; i >= pos; i--) {
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
        return Math.max(width, 0);
    }

    static char hexHigh(byte b) {
        return HEX[(b >> 4) & 0x0F];
    }

    static char hexLow(byte b) {
        return HEX[b & 0x0F];
    }

    /**
     * Decodes n hex digits from src[srcPos..] into n/2 bytes at dst[dstPos..]. Returns the next
     * dst position, or the negated 1-based position in src of the first character that is not a
     * hex digit (never 0, so any error is negative).
     */
    static int decodeHex(byte[] dst, int dstPos, byte[] src, int srcPos, int n) {
        for (int i = 0; i + 1 < n; i += 2) {
            int hi = hexValue(src, srcPos + i);
            if (hi < 0)
                return -(srcPos + i + 1);
            int lo = hexValue(src, srcPos + i + 1);
            if (lo < 0)
                return -(srcPos + i + 2);
            dst[dstPos++] = (byte) ((hi << 4) | lo);
        }
        return dstPos;
    }

    private static int hexValue(byte[] src, int i) {
        if (i >= src.length)
            return -1;
        return Character.digit((char) (src[i] & 0xFF), 16);
    }

    /** Replaces every occurrence of target in s. */
    static String replace(String s, String target, String replacement) {
        return s.replace(target, replacement);
    }

    /** null as "". */
    static String normalize(String s) {
        return s == null ? "" : s;
    }

    /** The service name when one is set, else the port number as text. */
    static String resolvePort(String service, int portNumber) {
        return (service != null && service.length() > 0) ? service : Integer.toString(portNumber);
    }

    /** s in reuse when it is long enough, else in a new array; the length is kept by the caller. */
    static char[] toChars(char[] reuse, String s) {
        if (reuse == null || reuse.length < s.length())
            return s.toCharArray();
        s.getChars(0, s.length(), reuse, 0);
        return reuse;
    }

    /**
     * The driver's isolation level (5 read uncommitted, 6 read committed, 7 repeatable read, 8
     * serializable) as the java.sql.Connection constant; 0 (TRANSACTION_NONE) for any other.
     */
    static int toJdbcIsolation(int level) {
        switch (level) {
        case 5: return java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
        case 6: return java.sql.Connection.TRANSACTION_READ_COMMITTED;
        case 7: return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
        case 8: return java.sql.Connection.TRANSACTION_SERIALIZABLE;
        default: return java.sql.Connection.TRANSACTION_NONE;
        }
    }

    /** The inverse of toJdbcIsolation; any other value raises -22036. */
    static int toSelnerioIsolation(int level) throws SQLException {
        switch (level) {
        case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: return 5;
        case java.sql.Connection.TRANSACTION_READ_COMMITTED: return 6;
        case java.sql.Connection.TRANSACTION_REPEATABLE_READ: return 7;
        case java.sql.Connection.TRANSACTION_SERIALIZABLE: return 8;
        default: throw error(-22036, level);
        }
    }

    //--------------------------------------------------------------------------
    // Words (protocol buffers count in 4-byte words) and numbers
    //--------------------------------------------------------------------------

    /** Bytes to words, rounded up. */
    static int bytesToWords(int bytes) {
        return (bytes + 3) / 4;
    }

    /** Words to bytes. */
    static int messageSize(int words) {
        return 4 * words;
    }

    /** Two consecutive words as a long, the first word high. */
    static long toLong(int first, int second) {
        return ((long) first << 32) | (second & 0xFFFFFFFFL);
    }

    static long combineLong(int first, int second) { return toLong(first, second); }

    /** The high word of v (the first word of toLong). */
    static int firstWordOf(long v) {
        return (int) (v >>> 32);
    }

    /** The low word of v (the second word of toLong). */
    static int secondWordOf(long v) {
        return (int) v;
    }

    /** Number of decimal digits of v; 0 for v <= 0. */
    static int precisionOf(long v) {
        int digits = 0;
        for (; v > 0; v /= 10)
            digits++;
        return digits;
    }

    /** Bytes of a packed decimal column of that precision, flag byte included: 2 + precision/2. */
    static int decimalLength(int precision) {
        return 2 + precision / 2;
    }

    /** Words of one fixed-length (unpacked) row of the columns. */
    static int getRowLength(ColumnList columns) {
        return bytesToWords(ColumnList.maximumWidth(columns));
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    static int unsigned(byte b) { return toUnsigned(b); }

    //--------------------------------------------------------------------------
    // Single byte (ISO-8859-1)
    //--------------------------------------------------------------------------

    /** One char per byte: dst[dstOff+i] = src[srcOff+i] for i < n. */
    static void decodeSingleByte(char[] dst, int dstOff, byte[] src, int srcOff, int n) {
        for (int i = 0; i < n; i++)
            dst[dstOff + i] = (char) (src[srcOff + i] & 0xFF);
    }

    /** ISO-8859-1 text of the bytes. */
    static String bytesToString(byte[] b, int off, int len) {
        char[] chars = new char[len];
        decodeSingleByte(chars, 0, b, off, len);
        return new String(chars);
    }

    static String decodeString(byte[] b, int off, int len) { return bytesToString(b, off, len); }

    /** One byte per char and returns n; a char above 0xFF raises -22052. */
    static int encodeSingleByte(byte[] dst, int dstOff, char[] src, int srcOff, int n) throws SQLException {
        for (int i = 0; i < n; i++) {
            char c = src[srcOff + i];
            if (c > 0xFF)
                throw error(-22052);
            dst[dstOff + i] = (byte) c;
        }
        return n;
    }

    /**
     * One byte per character, never failing: a character above 0xFF (a surrogate pair counts as
     * one) becomes 0xBF and a -22111 warning naming it and its 1-based position goes to warn.
     * Returns the bytes written, fewer than n when pairs were met.
     */
    static int encodeSingleByte(byte[] dst, int dstOff, char[] src, int srcOff, int n, Session warn) {
        int d = dstOff;
        int end = srcOff + n;
        for (int i = srcOff; i < end; i++) {
            char c = src[i];
            if (c > 0xFF) {
                int cp = c;
                if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(src[i + 1]))
                    cp = Character.toCodePoint(c, src[++i]);
                warn.addWarning(toWarning(error(-22111, new String(Character.toChars(cp)), d - dstOff + 1)));
                dst[d++] = (byte) 0xBF;
            } else {
                dst[d++] = (byte) c;
            }
        }
        return d - dstOff;
    }

    /** One byte per char, '?' for a char above 0xFF. */
    static byte[] asciiBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            b[i] = (byte) (c > 0xFF ? '?' : c);
        }
        return b;
    }

    static byte[] encodeKey(String padded) { return asciiBytes(padded); }

    /** The password block: one byte per char; a char above 0xFF raises -22052. */
    static byte[] encodePassword(String padded) throws SQLException {
        char[] chars = padded.toCharArray();
        byte[] b = new byte[chars.length];
        encodeSingleByte(b, 0, chars, 0, chars.length);
        return b;
    }

    //--------------------------------------------------------------------------
    // Three-byte code points ("NCHAR")
    //--------------------------------------------------------------------------

    /** The big-endian three-byte value at b[pos]. */
    static int readInt24(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF);
    }

    /**
     * Three-byte units from src[srcPos..srcEnd) into chars at dst[dstPos..dstEnd), a code point
     * above 0xFFFF as a surrogate pair. Stops when the source has no whole unit left or a pair no
     * longer fits. Returns ((long) srcPos << 32) | dstPos after the last unit decoded.
     */
    static long decodeWide(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) {
        while (dstPos < dstEnd && srcPos + 3 <= srcEnd) {
            int cp = validCodePoint(readInt24(src, srcPos));
            if (cp > 0xFFFF) {
                if (dstPos + 2 > dstEnd)
                    break;
                dst[dstPos++] = Character.highSurrogate(cp);
                dst[dstPos++] = Character.lowSurrogate(cp);
            } else {
                dst[dstPos++] = (char) cp;
            }
            srcPos += 3;
        }
        return pack(srcPos, dstPos);
    }

    static long decodeMultibyte(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) {
        return decodeWide(dst, dstPos, dstEnd, src, srcPos, srcEnd);
    }

    /** The String held in nBytes of three-byte units at b[off]. */
    static String decodeNchar(byte[] b, int off, int nBytes) {
        char[] chars = new char[nBytes / 3 * 2];
        int n = (int) decodeWide(chars, 0, chars.length, b, off, off + nBytes);
        return new String(chars, 0, n);
    }

    /**
     * n chars of src as three-byte units at dst[dstPos..dstEnd), a surrogate pair as one unit.
     * Returns the bytes written, or -1 when they do not all fit before dstEnd.
     */
    static int encodeWide(byte[] dst, int dstPos, int dstEnd, char[] src, int srcOff, int n) {
        int d = dstPos;
        int end = srcOff + n;
        for (int i = srcOff; i < end; i++) {
            int cp = src[i];
            if (Character.isHighSurrogate(src[i]) && i + 1 < end && Character.isLowSurrogate(src[i + 1]))
                cp = Character.toCodePoint(src[i], src[++i]);
            if (d + 3 > dstEnd)
                return -1;
            dst[d++] = (byte) (cp >> 16);
            dst[d++] = (byte) (cp >> 8);
            dst[d++] = (byte) cp;
        }
        return d - dstPos;
    }

    /** The three-byte units of s (a null s gives no bytes). */
    static byte[] toBytes(String s) {
        if (s == null)
            return new byte[0];
        byte[] b = new byte[3 * s.length()];
        int n = encodeWide(b, 0, b.length, s.toCharArray(), 0, s.length());
        return n == b.length ? b : java.util.Arrays.copyOf(b, n);
    }

    //--------------------------------------------------------------------------
    // UTF-8
    //--------------------------------------------------------------------------

    /** Length of the UTF-8 sequence that lead starts: 1 to 4, and 1 for a byte that starts none. */
    static int utf8Length(byte lead) {
        int n = sequenceLength(lead & 0xFF);
        return n == 0 ? 1 : n;
    }

    /** Length of the UTF-8 sequence that the unsigned byte b starts; 0 for a continuation byte. */
    static int sequenceLength(int b) {
        if (b < 0x80)
            return 1;
        if (b < 0xC0)
            return 0;
        if (b < 0xE0)
            return 2;
        if (b < 0xF0)
            return 3;
        return b < 0xF8 ? 4 : 1;
    }

    /** The code point of the UTF-8 sequence at b[pos]; U+FFFD for one that is cut off or invalid. */
    static int decodeUtf8(byte[] b, int pos) {
        int lead = b[pos] & 0xFF;
        int n = sequenceLength(lead);
        if (n == 1)
            return lead < 0x80 ? lead : 0xFFFD;
        if (n == 0 || pos + n > b.length)
            return 0xFFFD;
        int cp = lead & (0x7F >> n);
        for (int i = 1; i < n; i++)
            cp = (cp << 6) | (b[pos + i] & 0x3F);
        return validCodePoint(cp);
    }

    /**
     * UTF-8 from src[srcPos..srcEnd) into chars at dst[dstPos..dstEnd), a code point above 0xFFFF
     * as a surrogate pair. Stops before a sequence that is cut off at srcEnd or a pair that no
     * longer fits. Returns ((long) srcPos << 32) | dstPos.
     */
    static long decodeVariable(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) {
        while (dstPos < dstEnd && srcPos < srcEnd) {
            int n = utf8Length(src[srcPos]);
            if (srcPos + n > srcEnd)
                break;
            int cp = decodeUtf8(src, srcPos);
            if (cp > 0xFFFF) {
                if (dstPos + 2 > dstEnd)
                    break;
                dst[dstPos++] = Character.highSurrogate(cp);
                dst[dstPos++] = Character.lowSurrogate(cp);
            } else {
                dst[dstPos++] = (char) cp;
            }
            srcPos += n;
        }
        return pack(srcPos, dstPos);
    }

    /** Chars (UTF-16 units) held in the UTF-8 bytes b[off..off+len). */
    static int countChars(byte[] b, int off, int len) {
        int count = 0;
        int end = off + len;
        for (int pos = off; pos < end; ) {
            int n = utf8Length(b[pos]);
            count += n == 4 ? 2 : 1;
            pos += n;
        }
        return count;
    }

    /** Bytes of the UTF-8 form of n chars of src. */
    static int encodedLength(char[] src, int off, int n) {
        int bytes = 0;
        int end = off + n;
        for (int i = off; i < end; i++) {
            char c = src[i];
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(src[i + 1])) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

    /**
     * UTF-8 of src[srcOff..srcOff+n) at dst[dstPos..], taking at most maxChars chars (the column's
     * declared length). Returns the bytes written, which equals encodedLength for those chars.
     */
    static int encodeVariable(byte[] dst, int dstPos, int maxChars, char[] src, int srcOff, int n) {
        int d = dstPos;
        int end = srcOff + Math.min(n, maxChars);
        for (int i = srcOff; i < end; i++) {
            int cp = src[i];
            if (Character.isHighSurrogate(src[i]) && i + 1 < end && Character.isLowSurrogate(src[i + 1]))
                cp = Character.toCodePoint(src[i], src[++i]);
            d += encodeUtf8(dst, d, cp);
        }
        return d - dstPos;
    }

    /** Writes the UTF-8 form of the code point cp at dst[off..] and returns its length, 1 to 4. */
    static int encodeUtf8(byte[] dst, int off, int cp) {
        if (cp < 0x80) {
            dst[off] = (byte) cp;
            return 1;
        }
        if (cp < 0x800) {
            dst[off] = (byte) (0xC0 | cp >> 6);
            dst[off + 1] = (byte) (0x80 | cp & 0x3F);
            return 2;
        }
        if (cp < 0x10000) {
            dst[off] = (byte) (0xE0 | cp >> 12);
            dst[off + 1] = (byte) (0x80 | cp >> 6 & 0x3F);
            dst[off + 2] = (byte) (0x80 | cp & 0x3F);
            return 3;
        }
        dst[off] = (byte) (0xF0 | cp >> 18);
        dst[off + 1] = (byte) (0x80 | cp >> 12 & 0x3F);
        dst[off + 2] = (byte) (0x80 | cp >> 6 & 0x3F);
        dst[off + 3] = (byte) (0x80 | cp & 0x3F);
        return 4;
    }

    //--------------------------------------------------------------------------
    // Code points and surrogates
    //--------------------------------------------------------------------------

    /** Whether the code point needs a surrogate pair. */
    static boolean isSurrogatePair(long cp) {
        return cp > 0xFFFF;
    }

    static char highSurrogate(long cp) {
        return Character.highSurrogate((int) cp);
    }

    static char lowSurrogate(long cp) {
        return Character.lowSurrogate((int) cp);
    }

    /** The UTF-16 form of the code point at dst[off..]; returns 1 or 2. */
    static int toChars(char[] dst, int off, int cp) {
        return Character.toChars(validCodePoint(cp), dst, off);
    }

    private static int validCodePoint(int cp) {
        return Character.isValidCodePoint(cp) ? cp : 0xFFFD;
    }

    private static long pack(int srcPos, int dstPos) {
        return ((long) srcPos << 32) | (dstPos & 0xFFFFFFFFL);
    }

    //--------------------------------------------------------------------------
    // Driver properties, version and the error list of the command line
    //--------------------------------------------------------------------------

    /** The property from the URL (which also sees the info properties), else from defaults. */
    static String getProperty(String name, Properties url, Properties defaults) {
        String value = url == null ? null : url.getProperty(name);
        if (value == null && defaults != null)
            value = defaults.getProperty(name);
        return value;
    }

    static String getVersion() {
        return VERSION + versionSuffix();
    }

    /** What follows the version number in getDriverVersion; this build has no tag. */
    static String versionSuffix() {
        return "";
    }

    static void printVersion(PrintStream out) {
        out.println("Selnerio SQL JDBC  Version " + getVersion());
    }

    /**
     * Lists every code of ErrorMappings.dat with its SQLSTATE and text (placeholders as they
     * are), one line each, or as an HTML table when html is not 0.
     */
    static void printErrors(PrintStream out, int html) {
        short[] codes = ErrorMappings.getErrorCodes();
        if (codes == null) {
            out.println("The error table ErrorMappings.dat could not be loaded.");
            return;
        }
        if (html != 0) {
            out.println("<table>");
            out.println("<tr><th>Code</th><th>SQLSTATE</th><th>Message</th></tr>");
        }
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            String state = ErrorMappings.getSqlState(code);
            String text = MessageText.getErrorText(ErrorMappings.getStateCode(code));
            if (html != 0)
                out.println("<tr><td>" + code + "</td><td>" + state + "</td><td>" + escapeHtml(text) + "</td></tr>");
            else
                out.println(pad(String.valueOf(code), 8) + state + "  " + text);
        }
        if (html != 0)
            out.println("</table>");
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
