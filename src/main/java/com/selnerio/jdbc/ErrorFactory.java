package com.selnerio.jdbc;

/**
 * The driver's error and utility helper under the name the statement, connection and date/time
 * classes use. Everything is inherited from SqlErrors; only the names used here alone are
 * declared, each as a one-line alias.
 */
class ErrorFactory extends SqlErrors {

    static SQLException exception(int code, Object... args) { return error(code, args); }
    static SQLException createSimpleException(int code, Object... args) { return error(code, args); }
    static SQLException createWithArg(int code, Object... args) { return error(code, args); }
    static SQLException createWithArgs(int code, Object... args) { return error(code, args); }
    static SQLException createDetailedError(int code, Object... args) { return error(code, args); }
    static SQLException errorWithTwoArgs(int code, Object... args) { return error(code, args); }
    static SQLException errorWithArgs(int code, String[] args) { return error(code, (Object[]) args); }
    static SQLException exceptionWithArgs(int code, Object... args) { return error(code, args); }
    static SQLException createException(int code, Object... args) { return error(code, args); }
    static SQLException connectError(int code, Object... args) { return error(code, args); }
    static SQLException formatException(String value, int typeCode, String detail) { return conversionError(value, typeCode, detail); }
    static java.sql.BatchUpdateException toBatchUpdateException(java.sql.SQLException e, String prefix, int[] counts) { return batchError(e, prefix, counts); }
    static int writeDigits(char[] buf, int pos, int width, int value) { return writeFraction(buf, pos, width, value); }

    static int wordsToBytes(int words) { return messageSize(words); }
    static long wordsToLong(int first, int second) { return toLong(first, second); }
    /** The words in the other order: the second argument is the high word. */
    static long combineToLong(int low, int high) { return toLong(high, low); }

    static int encodeLatin1(byte[] dst, int pos, char[] src, int srcOff, int n) throws SQLException { return encodeSingleByte(dst, pos, src, srcOff, n); }
    static String decodeLatin1(byte[] b, int off, int len) { return bytesToString(b, off, len); }
    static void copyLatin1Chars(char[] dst, int dstOff, byte[] src, int srcOff, int n) { decodeSingleByte(dst, dstOff, src, srcOff, n); }
    static int encodeNchar(byte[] dst, int pos, int dstEnd, char[] src, int srcOff, int n) { return encodeWide(dst, pos, dstEnd, src, srcOff, n); }
    static int decodeThreeByteChar(byte[] b, int pos) { return readInt24(b, pos); }
    static long decodeThreeByteChars(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) { return decodeWide(dst, dstPos, dstEnd, src, srcPos, srcEnd); }
}
