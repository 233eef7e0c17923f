/*
 * Blob whose bytes stay on the server, read through locator bytes supplied at construction. length
 * reports the totalLength given then, without contacting the server. getBytes reads a range
 * through the connection's shared mainBuf, and getBinaryStream returns a LobStream built from the
 * same statement id, column index, locator and length. Pattern search, positioned updates, streams
 * for writing and truncation each throw an SqlErrors exception with code -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/*
 * This implementation of Blob reads its data from the server
 * through a locator.
 */

public final class BlobLocator extends AbstractBlob{
    protected int statementId;
    protected int columnIndex;
    /**
     * Passed unchanged, with statementId and columnIndex, to every server read of this value.
     */
    protected byte[] locatorBytes;
    protected long totalLength;

    BlobLocator(Connection connection, Session statement, 
                int columnIndex, byte[] locatorBytes, long totalLength) {
        super(connection, statement);
        // The statement id is captured once here, so later reads pass this value instead of asking
        // the Session again.
        this.statementId = statement.getStatementId();
        this.columnIndex = columnIndex;
        this.locatorBytes = locatorBytes;
        this.totalLength = totalLength;
    }

    public long length() throws SQLException {
        checkNotClosed();
        return (totalLength);
    }

    public InputStream getBinaryStream() throws SQLException {
        checkNotClosed();
        return new LobStream(connection, statement, statementId, columnIndex,
                             locatorBytes, totalLength, false);
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        // Locked on the connection because the read goes through connection.mainBuf, a buffer
        // shared across the connection.
        synchronized (connection) {
            checkNotClosed();
            // The array is sized first, and readLobRange fills exactly returnBytes.length bytes,
            // starting at the 1-based pos.
            byte[] returnBytes = new byte[availableBytes(pos, length)];
            connection.mainBuf.readLobRange(statementId, columnIndex, totalLength, locatorBytes, returnBytes, 0,
                    pos, returnBytes.length, false);
            return returnBytes;
        }
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw SqlErrors.newException(-22000, "Blob.position");
    }

    public long position(byte[] pattern, long start) throws SQLException {
        throw SqlErrors.newException(-22000, "Blob.position");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw SqlErrors.newException(-22000, "positioned Blob updates");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int length)
            throws SQLException {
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
        // Bytes left from 1-based pos, capped at length and floored at zero: totalLength 10, pos
        // 4, length 20 gives min(7, 20) = 7; pos 12 gives -1, raised to 0.
        return (int) (Math.max(Math.min(totalLength - (pos - 1), length), 0));
    }
}
