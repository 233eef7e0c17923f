/*
 * Reader over an in-memory String with a movable position and one mark. close drops the text,
 * after which read, skip, ready, mark and reset all throw IOException.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.Reader;

public 
class StringReader extends Reader {
    private String text;
    private int length;
    private int position = 0;
    private int markPosition = 0;

    public StringReader(String text) {
        super();
        this.text = text;
        // text must not be null, since its length is taken here.
        this.length = text.length();
    }

    private void checkOpen() throws IOException {
        if (text == null) {
            throw new IOException("Stream closed");
        }
    }

    public int read() throws IOException {
        checkOpen();
        if (position >= length) {
            return -1;
        }
        return text.charAt(position++);
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        checkOpen();
        // The off + len < 0 test catches int overflow, which would slip past the other bounds
        // checks.
        if (off < 0 || off > cbuf.length || len < 0
            || off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 even at the end of the text, before the -1 check.
        if (len == 0) {
            return 0;
        }
        if (position >= length) {
            return -1;
        }
        // With length 10 and position 7, a request for 5 returns 3 and the next call returns -1.
        len = Math.min(length - position, len);
        text.getChars(position, position+len, cbuf, off);
        position += len;
        return len;
    }

    public long skip(long n) throws IOException {
        checkOpen();
        if (n < 0) {
            throw new IllegalArgumentException("skip value is negative");
        }
        if (position >= length) {
            return 0;
        }
        n = Math.min(length - position, n);
        position += n;
        return n;
    }

    public boolean ready() throws IOException {
        checkOpen();
        return true;
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) throws IOException {
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        checkOpen();
        // readAheadLimit is only validated: the whole string stays available, so reset works after
        // any amount of reading, and without a mark reset goes back to 0.
        markPosition = position;
    }
    
    public void reset() throws IOException {
        checkOpen();
        position = markPosition;
    }

    public void close() {
        text = null;
    }
}
