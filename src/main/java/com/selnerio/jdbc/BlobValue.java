/*
 * Blob that holds its whole value in a byte array, so every read is served from memory. Each
 * public read first calls checkNotClosed; getBytes and both position searches also run under the
 * connection's lock. getBytes copies a slice sized by availableBytes, and the Blob form of
 * position fetches the pattern's bytes, then reuses the byte-array search. Positioned updates,
 * streams for writing and truncation throw an SqlErrors exception with code -22000.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/*
 * This implementation of Blob keeps its value in memory.
 */


public final class BlobValue extends AbstractBlob {
    private byte[] value;

    BlobValue(Connection connection, Session statement, byte[] value) {
        super(connection, statement);
        this.value = value;
    }

    public long length() throws SQLException {
        checkNotClosed();
        return (value.length);
    }

    public InputStream getBinaryStream() throws SQLException {
        checkNotClosed();
        return new ByteArrayInputStream(value);
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        // Bad arguments are rejected before the lock is taken, with the offending value as the
        // message text.
        if (pos < 1) throw SqlErrors.newException(-22112, String.valueOf(pos));
        if (length < 0) throw SqlErrors.newException(-22113, String.valueOf(length));

        synchronized (connection) {
            checkNotClosed();
            byte[] returnBytes;
            // A pos past the end returns an empty array: for a 5-byte value, pos 6 gives 0 bytes.
            if (pos <= value.length) {
                returnBytes = new byte[availableBytes(pos, length)];
                // pos - 1 turns the 1-based position into an array index.
                System.arraycopy(value, (int) (pos - 1), returnBytes, 0, returnBytes.length);
            } else {
                returnBytes = new byte[0];
            }
            return (returnBytes);
        }
    }

    public long position(Blob pattern, long start) throws SQLException {
        synchronized (connection) {
            checkNotClosed();
            if (start > value.length) return -1;
            // The whole pattern Blob is read into memory, then searched as bytes.
            return (position(pattern.getBytes(1, (int) pattern.length()), start));
        }
    }

    public long position(byte[] pattern, long start) throws SQLException {
        synchronized (connection) {
            checkNotClosed();
            // Returns -1 when the pattern cannot fit from start: value 10 bytes, pattern 4, start
            // 8 gives 7 > 6.
            if (start - 1 > value.length - pattern.length) return -1;
            int i = (int) (start - 1);
            while (true) {
                if (i > value.length - pattern.length) return -1;
                int j;
                // Empty loop body; j ends as the count of matching bytes at offset i.
                for (j = 0; (j < pattern.length) && (value[i + j] == pattern[j]); j++) ;
                // Converts back to 1-based: a match at index 2 returns 3.
                if (j == pattern.length) return (i + 1);
                i++;
            }
        }
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw SqlErrors.newException(-22000, "positioned Blob updates");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
        throw SqlErrors.newException(-22000, "positioned Blob updates");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw SqlErrors.newException(-22000, "positioned Blob updates");
    }

    public void truncate(long len) throws SQLException {
        throw SqlErrors.newException(-22000, "Blob.truncate");
    }

    @Override
    protected int availableBytes(long pos, int length) {
        // Same rule as a range read: 10 bytes, pos 9, length 5 gives min(2, 5) = 2.
        return (int) (Math.max(Math.min(value.length - (pos - 1), length), 0));
    }

}
