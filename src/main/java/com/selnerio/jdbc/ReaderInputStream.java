package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Byte stream over a Reader that encodes each character into unitSize bytes: with 1, one byte,
 * and a character above 255 becomes 0xBF with warning -22111 to the session, if one is given;
 * with 3, a three-byte big-endian code, a surrogate pair giving one code.
 */
class ReaderInputStream extends InputStream {
    private final Reader reader;
    private final int unitSize;
    private final Session warnings;

    /** The bytes of the current character not read yet. */
    private final byte[] pending = new byte[3];
    private int pendingPosition = 0;
    private int pendingLength = 0;

    /** A char read ahead after a high surrogate that did not start a pair, or -1. */
    private int lookahead = -1;

    /** Characters encoded so far, reported as the position of a character that does not fit. */
    private long position = 0;

    ReaderInputStream(Reader reader, int unitSize, Session warnings) {
        this.reader = reader;
        this.unitSize = unitSize;
        this.warnings = warnings;
    }

    public int read() throws IOException {
        if (pendingPosition == pendingLength && !encodeNext())
            return -1;
        return pending[pendingPosition++] & 0xFF;
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = 0;
        while (n < len) {
            if (pendingPosition == pendingLength && !encodeNext())
                break;
            bytes[off + n++] = pending[pendingPosition++];
        }
        return n == 0 ? -1 : n;
    }

    public void close() throws IOException {
        reader.close();
    }

    /** Encodes the next character into pending; false at the end of the reader. */
    private boolean encodeNext() throws IOException {
        int c = lookahead >= 0 ? lookahead : reader.read();
        lookahead = -1;
        if (c == -1)
            return false;
        int code = c;
        if (Character.isHighSurrogate((char) c)) {
            int low = reader.read();
            if (low != -1 && Character.isLowSurrogate((char) low))
                code = Character.toCodePoint((char) c, (char) low);
            else
                lookahead = low;
        }
        pendingPosition = 0;
        if (unitSize == 1) {
            if (code > 255) {
                if (warnings != null) {
                    warnings.addWarning(Util.toWarning(Util.makeError(-22111,
                            new String(Character.toChars(code)), String.valueOf(position))));
                }
                code = 0xBF;
            }
            pending[0] = (byte) code;
            pendingLength = 1;
        } else {
            pending[0] = (byte) (code >> 16);
            pending[1] = (byte) (code >> 8);
            pending[2] = (byte) code;
            pendingLength = 3;
        }
        position++;
        return true;
    }
}
