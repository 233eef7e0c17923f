package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte stream over one column value held in a packet payload, starting at offset. type selects the
 * source encoding: 1 is one byte per character, 3 is three-byte units read with Util.readInt24, 4
 * is UTF-8. With unitSize 2 each character comes out as big-endian 16-bit units; with unitSize 1
 * it comes out as one byte, and anything above 255 becomes 0xBF.
 */
public class ColumnInputStream extends InputStream implements ClosableWithReason {
    protected MimBuf data;

    protected int offset;

    protected int limit;

    protected int type;

    protected int unitSize;

    /**
     * For types 1 and 3 this counts characters, so type 3 reads at offset + position * 3. For type
     * 4 it counts payload bytes, so limit is a byte length there.
     */
    protected int position;

    protected int markPosition;

    /** Bytes of the last character taken that were still in buffer at the mark. */
    protected int markBuffered;

    protected byte[] buffer;

    /**
     * Bytes from bufferPosition up to bufferLength belong to a character already taken from the
     * payload. They must be served before any new input is converted.
     */
    protected int bufferLength;

    protected int bufferPosition;

    Session warningHandler;

    String closeReason = null;

    ColumnInputStream(Session session, MimBuf d, int off, int len, int t,
            boolean twoByteUnits) {

        warningHandler = session;
        data = d;
        offset = off;
        limit = len;
        type = t;
        unitSize = twoByteUnits ? 2 : 1;
        position = 0;
        markPosition = 0;
        // Holds the bytes of one converted character (four for a surrogate
        // pair) until they have been read.
        buffer = new byte[4];
        bufferPosition = 0;
        bufferLength = 0;
    }

    /**
     * Once data is null, every read-side call fails with error -22076 carrying this reason.
     */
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

    public int available() throws IOException {
        checkOpen();
        if (type != 4) {
            return (limit - position) * unitSize;
        } else
            return Util.countChars(data.getPayload(), offset + position, limit
                    - position)
                    * unitSize;
    }

    public void close() {
        data = null;
        closeReason = "close() was called";
    }

    public void mark(int readAheadLimit) {
        // limit is not really used in mark and reset.
        if (readAheadLimit < 0)
            throw new IllegalArgumentException("Read-ahead limit < 0");
        markPosition = position;
        markBuffered = bufferLength - bufferPosition;
    }

    public boolean markSupported() {
        return true;
    }

    public void reset() throws IOException {
        // Back to the start, with no buffered data
        position = 0;
        bufferLength = 0;
        bufferPosition = 0;
        // The mark is reached by replaying read() from the start with an empty buffer rather than
        // by setting position directly. markPosition counts payload units, not output bytes, so the
        // replay stops once position and the bytes still buffered are those of the mark.
        while (position < markPosition || bufferLength - bufferPosition > markBuffered)
            read();

    }

    /*
     * The function bufferChars adds the bytes of char(s) in buffer. The input
     * char value is a 16-bit Unicode character or the orgValue of a Unicode
     * surrogate pair.
     */

    private void bufferChars(long orgValue) {
        // Appends at bufferLength, so callers reset it to 0 first; the 4-byte buffer holds at most
        // one surrogate pair. A value that is not a pair gives its low 16 bits high byte first,
        // e.g. 0x00E9 gives 0x00, 0xE9.
        if (Util.isSurrogatePair(orgValue)) {
            char value = Util.highSurrogate(orgValue);
            buffer[bufferLength++] = (byte) ((value & 0xFF00) >> 8);
            buffer[bufferLength++] = (byte) (value & 0x00FF);
            value = Util.lowSurrogate(orgValue);
            buffer[bufferLength++] = (byte) ((value & 0xFF00) >> 8);
            buffer[bufferLength++] = (byte) (value & 0x00FF);
        } else {
            /* Save the byte to temporary buffer */
            buffer[bufferLength++] = (byte) ((orgValue & 0xFF00) >> 8);
            buffer[bufferLength++] = (byte) (orgValue & 0x00FF);
        }
    }

    public int read() throws IOException {
        int value;
        checkOpen();
        // Leftover bytes of the previous character always come before the payload.
        if (bufferPosition < bufferLength)
            value = Util.unsignedByte(buffer[bufferPosition++]);
        // Checks if more data available
        else if (position >= limit)
            value = -1;
        else {
            // No bytes in temp buffer, get value from input buffer
            bufferLength = 0;
            bufferPosition = 0;

            int charInc = 0;
            int intValue;
            if (1 == type) {
                value = data.getPayload()[offset + position];
                position++;
                if (unitSize == 1)
                    return Util.unsignedByte((byte) value);
                // Copy value to temp buffer and then read as usual
                buffer[bufferLength++] = (byte) value;
                // A single-byte character widened to 16 bits always has a 0 high byte. The low
                // byte waits in buffer for the next call.
                return 0; // High byte of the two-byte character
            } else {
                switch (type) {

                case 3:
                    intValue = Util.readInt24(data.getPayload(), offset
                            + position * type);
                    charInc = 1;
                    break;
                default:
                    assert (type == 4);
                    charInc = Util.utf8Length(data.getPayload()[offset
                    + position]);
                    intValue = Util.decodeUtf8(data.getPayload(), offset + position);
                }
            }
            if (unitSize == 1) {
                if (intValue > 255) {
                    char[] chars = new char[2];
                    int nchars = Util.toChars(chars, 0, intValue);
                    String str = new String(chars, 0, nchars);
                    warningHandler.addWarning(Util.toWarning(Util
                            .makeError(-22111, str,
                                    String.valueOf(position))));

                    // The character that does not fit is reported as a warning with its position,
                    // and reading continues with the 0xBF substitute.
                    intValue = 0xBF;
                }

                value = intValue;
            } else {
                bufferChars(intValue);
                value = Util.unsignedByte(buffer[bufferPosition++]);
            }
            // Type 3 advances one character; type 4 advances by the length of the UTF-8 sequence.
            position += charInc;
        }
        return value;
    }

    /**
     * Copies buffered bytes first, then converts from the payload. A character whose bytes do not
     * all fit leaves the rest in buffer for the next read.
     */
    public int read(byte[] bytes, int off, int len) throws IOException {
        checkOpen();
        // pos = next position to read data from input stream data
        int pos = off;
        int remainder = len;
        int bytesRead = 0;
        int bytesToRead = 0;

        // Check if we have bytes in byte buffer
        if (bufferPosition < bufferLength) {
            // We must not copy more than len bytes.
            bytesToRead = Math.min(bufferLength - bufferPosition, remainder);
            System.arraycopy(buffer, bufferPosition, bytes, pos, bytesToRead);
            pos += bytesToRead;
            remainder -= bytesToRead;
            bytesRead += bytesToRead;
            bufferPosition += bytesToRead;
        }

        // Do we have space for more data and is there more data in the buffer?
        if (bytesRead < len && position < limit) {
            // no bytes in temp buffer, get bytes from input buffer
            bufferLength = 0;
            bufferPosition = 0;

            if (1 == type) {
                // Read up to limit bytes from data
                bytesToRead = Math.min((limit - position) * unitSize, remainder);
                if (unitSize == 1) {
                    // No conversions needed
                    System.arraycopy(data.getPayload(), offset + position,
                            bytes, pos, bytesToRead);
                    position += bytesToRead;
                    pos += bytesToRead;
                    remainder -= bytesToRead;
                    bytesRead += bytesToRead;
                } else {
                    // Convert from 8-bit singlebyte data to
                    // two-byte characters.
                    int i = 0;
                    // Each pass emits one whole character as 0 then the byte. For an odd count
                    // such as 5, two characters fill 4 bytes and the fifth byte is the 0 of a
                    // third character.
                    while (i < bytesToRead - 1) {
                        /*
                         * Single byte data can be inserted one by one in the
                         * buffer.
                         */
                        byte value = data.getPayload()[offset + position];
                        position++;
                        bytes[pos++] = 0;
                        bytes[pos++] = value;
                        i = i + 2;
                    }
                    if (i == bytesToRead - 1) {
                        // Only room for the high byte; keep the low byte
                        // for the next read.
                        byte value = data.getPayload()[offset + position];
                        position++;
                        bytes[pos++] = 0;
                        buffer[bufferLength++] = value;
                        bytesRead++;
                    }
                    remainder -= i;
                    bytesRead += i;
                }
            } else {
                int c;
                while ((position < limit) && remainder > 0) {
                    int charInc = 0;
                    switch (type) {

                    case 3:
                        c = Util.readInt24(data.getPayload(), offset + position
                                * type);
                        position++;
                        break;
                    default:
                        assert (type == 4);
                        charInc = Util.utf8Length(data.getPayload()[offset + position]);
                        c = Util.decodeUtf8(data.getPayload(), offset + position);
                        position += charInc;
                    }

                    if (unitSize == 1) {
                        if (c > 255) {
                            char[] chars = new char[2];
                            int nchars = Util.toChars(chars, 0, c);
                            String str = new String(chars, 0, nchars);
                            warningHandler.addWarning(Util.toWarning(Util
                                    .makeError(-22111,
                                            str,
                                            String.valueOf(position))));
                            c = 0xBF;
                        }
                        bytes[pos++] = (byte) c;
                        --remainder;
                        bytesRead++;
                    } else {
                        bufferLength = 0;
                        bufferPosition = 0;
                        bufferChars(c);
                        // Copies only what fits in remainder. Since the loop stops when remainder
                        // reaches 0, only the last character can leave bytes behind.
                        for (bytesToRead = 0; bytesToRead < remainder
                                && bytesToRead < bufferLength; bytesToRead++)
                            bytes[pos++] = buffer[bufferPosition++];
                        remainder -= bytesToRead;
                        bytesRead += bytesToRead;
                    }
                }

            }
        }
        // End of stream is reported only when this call copied nothing and position has reached
        // limit.
        return (position >= limit && bytesRead == 0) ? -1 : bytesRead;
    }

    /**
     * Each read() yields one output byte, so n counts bytes of the converted stream, not
     * characters. The loop stops early at end of data, and the return value is the number actually
     * skipped.
     */
    public long skip(long n) throws IOException {
        // Number of bytes still to be skipped
        long bytesToSkip = n;
        if (bytesToSkip < 0)
            throw new IllegalArgumentException("skip value is negative");

        while (bytesToSkip > 0) {
            // scan bytesToSkip bytes
            if (read() == -1)
                break;
            else {
                bytesToSkip--;
            }
        }
        return n - bytesToSkip;
    }

}
