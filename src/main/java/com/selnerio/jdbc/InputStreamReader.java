package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader that decodes characters from an InputStream, using one or three bytes or a UTF-8 sequence per character
 */
public class InputStreamReader extends Reader implements NoExceptionStream {
    private InputStream stream;
    private int charWidth;
    private byte[] buffer;
    private int bufferEnd = 0;  // index of 1st unused in buffer
    private int bufferPos = 0;  // index of next character
    private boolean compacted = true;  // cleared when the buffer has been compacted
    private byte[] markedBytes;  // saved bytes since mark
    private boolean endOfStream = false; // true if stream is exhausted
    private int pendingChar = -1; // Low surrogate still to be returned

    /**
     * Create an InputStreamReader for the given stream
     * 
     * @param theStream the stream to read from
     * @param charWidth bytes per character of this stream: 1, 3 or 4
     */
    public InputStreamReader(InputStream theStream, int charWidth) {
        stream = theStream;
        this.charWidth = charWidth;
        buffer = new byte[12249];
    }

    /**
     * Create an InputStreamReader for the given LOB stream
     * 
     * @param theStream the stream to read from
     * @param charWidth bytes per character of this stream: 1, 3 or 4
     */
    public InputStreamReader(LobStream theStream, int charWidth) {
        stream = theStream;
        this.charWidth = charWidth;
        buffer = new byte[12249];
    }

    private void fillBuffer(int minCount) throws IOException {
        if (!endOfStream && bufferEnd - bufferPos < minCount) {
            if (bufferEnd < bufferPos + 10) {
                // Too short - compact the buffer
                if (bufferPos > 0) {
                    compacted = false;
                }
                System.arraycopy(buffer, bufferPos, buffer, 0, bufferEnd - bufferPos);
                bufferEnd -= bufferPos;
                bufferPos = 0;
            }
            int toRead = buffer.length - bufferEnd;
            int count = stream.read(buffer, bufferEnd, toRead);
            if (count == -1) {
                endOfStream = true;
            } else {
                bufferEnd += count;
            }
        }
    }

    private void prepareLob() throws IOException {
        if (stream instanceof LobStream) {
            ((LobStream)stream).checkValid();
        }
    }

    /* This method will not handle surrogate pairs. That part of the functionality is supplied
     * by the read()-method. Please keep this in mind in case you want to use it.
     */
    private int readChar() throws IOException {
        int ch = -1; // No character
        if (charWidth == 1) {
            fillBuffer(1);
            if (bufferEnd > bufferPos) {
                ch = ErrorFactory.toUnsigned(buffer[bufferPos]);
                bufferPos++;
            }
        } else if (charWidth == 4) {
            fillBuffer(4);
            int utf8Length = ErrorFactory.utf8Length(buffer[bufferPos]);
            if (bufferEnd-bufferPos >= utf8Length) {
                ch = ErrorFactory.decodeUtf8(buffer, bufferPos);
                bufferPos += utf8Length;
            }
        } else {
            assert charWidth == 3;
            fillBuffer(3);
            if (bufferEnd-bufferPos >= 3) {
                ch = ErrorFactory.decodeThreeByteChar(buffer, bufferPos);
                bufferPos += 3;
            }
        }
        return ch;
    }

    /**
     *  Reads a single character
     * 
     * @return the character that has been read, or -1 if there is no more data
     * @throws IOException if the read failed for some reason
     */
    public int read() throws IOException {
        int ch = pendingChar;
        prepareLob();
        if (pendingChar < 0) {
            ch = readChar();
        }
        pendingChar = -1;
        if (ch > 0xffff) {
            /* We have a character represented by a surrogate pair so let's do that 
               as pair */
            pendingChar = (ch & 1023) + 0xdc00;
            ch = ((ch - 0x10000) >> 10) + 0xd800;
        }
        return ch;
    }

    /**
     * Perform correction of the offset of the buffer for this stream.
     * 
     * @param offset the correct offset in the stream
     */
    public void reportNewOffset(int offset) {
        bufferPos = offset;
    }

    /**
     * Read characters in to a part of an array
     * 
     * @param cbuf the target array
     * @param off start position in the character array
     * @param len maximum number of characters to read
     * @return number of characters that where read or -1 if there is no more data to read
     * @throws IOException if an error occurs while reading
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
        int outEnd = off+len;
        int outPos = off;
        if (len > 0 && pendingChar >= 0) {
            cbuf[outPos++] = (char)pendingChar;
            pendingChar = -1;
        }
        if (charWidth == 1) {
            prepareLob();
            while (outPos < outEnd && (!endOfStream || bufferPos < bufferEnd)) {
                fillBuffer((outEnd-outPos) * charWidth);
                int toRead = Math.min(outEnd-outPos, bufferEnd-bufferPos);
                ErrorFactory.copyLatin1Chars(cbuf, outPos, buffer, bufferPos, toRead);
                bufferPos += toRead;
                outPos += toRead;
            }
        } else {
            long tmp;
            prepareLob();
            while (outPos < outEnd && (!endOfStream || bufferPos < bufferEnd)) {
                fillBuffer((outEnd-outPos) * charWidth);
                if (charWidth == 4) {
                    tmp = ErrorFactory.decodeVariable(cbuf, outPos, outEnd, buffer, bufferPos, bufferEnd);
                } else {
                    tmp = ErrorFactory.decodeThreeByteChars(cbuf, outPos, outEnd, buffer, bufferPos, bufferEnd);
                }
                // Low word is the output position, high word the buffer position
                outPos = (int)(tmp & 0xffffffff);
                bufferPos = (int)(tmp >> 32);

                // Check if we are mid-character.
                if (outPos < outEnd && bufferPos < bufferEnd) {
                    int ch = read();
                    if (ch < 0) {
                        break; // the stream ends inside a character
                    }
                    cbuf[outPos++] = (char)ch;
                }
            }
        }
        int count = outPos-off;
        if (count == 0 && endOfStream) {
            count = -1;
        }
        return count;
    }

    /**
     *  Closes the stream.
     *
     *  @throws IOException if an error occurs during release
     */
    public void close() throws IOException {
        stream.close();
    }

    /**
     * Is this stream ready to be read?
     * 
     * @return <code>true</code>if the next read request is guaranteed not to block, otherwise <code>false</code>
     * @throws IOException if an error occurs while determine the status
     */
    public boolean ready() throws IOException {
        boolean readyToRead;
        if (bufferEnd-bufferPos >= charWidth) {
            readyToRead = true;
        } else if (stream instanceof LobStream) {
            readyToRead = ((LobStream)stream).hasMoreData();
        } else {
            readyToRead = false;
        }
        return readyToRead;
    }

    /**
     *  Marks the current position in this input. 
     * 
     * @param readAheadLimit the number of characters that  this stream has to remember at least
     * @throws IOException if an error occurs while trying to mark the position
     */
    public void mark(int readAheadLimit) throws IOException {
        if (readAheadLimit >= 0) {
            // Bytes already buffered here are kept in markedBytes, not by the stream
            stream.mark(readAheadLimit*charWidth
                - (bufferEnd-bufferPos));
            markedBytes = new byte[bufferEnd-bufferPos];
            System.arraycopy(buffer, bufferPos, markedBytes, 0, bufferEnd-bufferPos);
        } else {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
    }
    /**
     *  Tell if the stream does support mark/reset.
     *
     * @return <code>true</code> if this stream supports mark/reset
     */

    public boolean markSupported() {
        return stream.markSupported();
    }

    /**
     *  Reset the stream.
     * 
     * @throws IOException if an error occurs while trying to perform a reset
     */
    public void reset() throws IOException {
        stream.reset();
        pendingChar = -1;
        if (markedBytes != null) {
            System.arraycopy(markedBytes, 0, buffer, 0, markedBytes.length);
            bufferPos = 0;
            bufferEnd = markedBytes.length;
            endOfStream = false;
        } else {
            bufferPos = 0;
            bufferEnd = 0;
            endOfStream = false;
        }
    }

    /**
     * Returns the number of bytes that can be read (or skipped over) from
     * this input stream without blocking by the next caller of a method
     * for this input stream. The next caller might be the same thread or
     * or another thread.
     *
     * @return     The number of bytes that can be read from this input stream without
     * 		   blocking, or 0
     */
    public int availableNoException() {
        int _available = 0;
        if (stream instanceof NoExceptionStream) {
            _available = ((NoExceptionStream)stream).availableNoException();
        } else {
            try {
                _available = stream.available();
            } catch (IOException ex) { }
        }
        return (bufferEnd - bufferPos + _available);
    }

    public void getAnotherPacket(int fetchSize) throws java.sql.SQLException {
        if (stream instanceof NoExceptionStream) {
            ((NoExceptionStream)stream).getAnotherPacket(fetchSize);
        }
    }

    public boolean usesSameConnection(Connection connection) {
        if (stream instanceof NoExceptionStream) {
            return ((NoExceptionStream)stream).usesSameConnection(connection);
        }
        return false;
    }

    /**
     * Asks the underlying stream to buffer its pending data.
     */
    public void saveToBuffer() throws java.sql.SQLException {
        if (stream instanceof NoExceptionStream) {
            ((NoExceptionStream)stream).saveToBuffer();
        }
    }
}
