/*
 * Reads a column value as characters from a byte range of a MimBuf payload, decoding it as one
 * byte per character, as three-byte big-endian code points, or as UTF-8, chosen by charSize. Code
 * points above 0xFFFF come out as a surrogate pair: read() returns the high half and keeps the low
 * half in pendingChar, which both read methods hand out before decoding more bytes. mark and reset
 * move only the byte offset. The read, skip, available and ready methods call checkOpen first, so
 * after close or closeReason they throw an IOException carrying the stored reason.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

public class ColumnReader extends Reader implements ClosableWithReason {
    private MimBuf data;

    /**
     * Byte offset into the payload of the next character to decode; the asserts keep it at or
     * below end.
     */
    private int position;

    /**
     * Exclusive byte offset where the column value stops.
     */
    private int end;

    private int charSize;

    // Low surrogate still to be returned after a code point above 0xFFFF,
    // or -1 if there is none.
    private int pendingChar = -1;

    /**
     * Byte offset that reset returns to; it starts as the beginning of the value, so reset without
     * mark rewinds fully.
     */
    private int start;

    String closeReason = null;

    ColumnReader(Session session, final MimBuf data,
            final int s, int len, int size) {

        this.data = data;
        start = s;
        position = s;
        end = s + len;
        // charSize identifies the byte size of a character;
        // 4 marks characters of variable length.
        charSize = size;
        assert (position <= end);
    }

    public void closeReason(String reason) {
        data = null;
        closeReason = reason;
    }

    protected void checkOpen() throws IOException {
        if (data == null) {
            SQLException err = Util
                    .makeError(-22076, closeReason != null ? closeReason
                            : "of unknown reason");
            throw Util.toIOException(err);
        }
    }

    public void close() {
        data = null;
        closeReason = "close() was called";
    }

    public int available() throws IOException {
        checkOpen();
        if (charSize != 4) {
            // Counts whole characters, e.g. 9 bytes left with charSize 3 gives 3.
            return (end - position) / charSize;
        } else {
            return Util.countChars(data.getPayload(), position, end - position);
        }

    }

    public void mark(int readAheadLimit) {
        // limit is not really used in mark and reset.
        this.start = position;
    }

    public boolean markSupported() {
        return true;
    }

    public void reset() throws IOException {
        position = start;
        // The pending low surrogate is dropped so that decoding restarts at the mark.
        pendingChar = -1;
        assert (position <= end);
    }

    public int read() throws IOException {
        int value;

        assert (position <= end);
        checkOpen();
        if (pendingChar >= 0) {
            // Return a pending char first!
            value = pendingChar;
            pendingChar = -1;
        } else if (position == end) {
            // No more data
            value = -1;
        } else {
            if (1 == charSize) {
                value = Util.unsignedByte(data.getPayload()[position]);
                ++position;
            } else {
                if (3 == charSize) {
                    // Example: bytes 0x01 0xF6 0x00 give code point 0x1F600.
                    value =
                            Util.unsignedByte(data.getPayload()[position]) << 16
                            | Util.unsignedByte(data.getPayload()[position + 1]) << 8
                            | Util.unsignedByte(data.getPayload()[position + 2]);

                    position += 3;
                } else {
                    assert (charSize == 4);
                    int l = Util.utf8Length(data.getPayload()[position]);
                    value = Util.decodeUtf8(data.getPayload(), position);
                    position += l;
                }
                // Example: 0x1F600 minus 0x10000 is 0xF600, giving high surrogate 0xD83D now and
                // low surrogate 0xDE00 for the next call.
                if (value > 65535) {
                    // Split into a surrogate pair
                    value -= 0x10000;
                    pendingChar = (value & 0x03FF) + 0xDC00;
                    value = (value >> 10) + 0xD800;
                }
            }
        }
        assert (position <= end);
        return value;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        assert (position <= end);
        checkOpen();
        // End of stream only when the bytes are used up and no low surrogate is waiting.
        if (position == end && pendingChar < 0) {
            // No more data
            return -1;
        }
        // pos = next position to read data from input stream data
        int pos = off;
        int outEnd = off + len;

        if (pos < outEnd) {

            // The waiting low surrogate goes first so output order matches repeated read() calls.
            if (pendingChar >= 0) {
                cbuf[pos++] = (char) pendingChar;
                pendingChar = -1;
            }

            if (1 == charSize) {
                // No conversions needed
                while (pos < outEnd && position < end) {
                    cbuf[pos++] = (char) Util.unsignedByte(data
                            .getPayload()[position++]);
                }
            } else {
                long c;
                if (charSize == 4) {
                    c = Util.decodeUtf8Chars(cbuf, pos, outEnd, data.getPayload(),
                            position, end);
                } else {
                    c = Util.decodeFixedWidthChars(cbuf, pos, outEnd, data.getPayload(),
                            position, end);
                } // Extract position from c (upper 32 bits)
                // The decode helpers return one long: the new payload offset in the upper 32 bits
                // and the next free cbuf index in the lower 32.
                position = (int) (c >> 32);
                // Extract next output position from c (lower 32 bits)
                pos = (int) (c & 0xFFFFFFFF);
            }
        }

        assert (position <= end);
        assert (pos <= outEnd);

        // A len of 0 returns 0 unless the stream is already at its end.
        return pos - off;
    }

    public long skip(long n) throws IOException {
        checkOpen();
        // Characters still to be skipped
        long count = n;
        if (count < 0)
            throw new IllegalArgumentException("skip value is negative");

        // Skipping goes through read(), so each half of a surrogate pair counts as one character.
        while (count > 0 && read() >= 0)
            count--;
        assert (position <= end);
        return n - count;
    }

    public boolean ready() throws IOException {
        checkOpen();
        return true;
    }

}
