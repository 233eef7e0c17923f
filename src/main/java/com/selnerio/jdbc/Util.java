package com.selnerio.jdbc;

/**
 * The driver's error and utility helper under the name Driver, DatabaseMetaData and the column
 * streams use. Everything is inherited from SqlErrors; only the names used here alone are
 * declared, each as a one-line alias.
 */
class Util extends SqlErrors {

    static SQLException makeError(int code, Object... args) { return error(code, args); }

    /** s with blanks prepended up to n characters: right-aligned columns of the ping output. */
    static String padLeft(String s, int n) { return repeat(' ', n - s.length()) + s; }

    static int unsignedByte(byte b) { return toUnsigned(b); }
    static long decodeUtf8Chars(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) { return decodeVariable(dst, dstPos, dstEnd, src, srcPos, srcEnd); }
    static long decodeFixedWidthChars(char[] dst, int dstPos, int dstEnd, byte[] src, int srcPos, int srcEnd) { return decodeWide(dst, dstPos, dstEnd, src, srcPos, srcEnd); }
}
