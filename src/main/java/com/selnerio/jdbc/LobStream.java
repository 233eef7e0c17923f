package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for BLOBs or CLOBs read from the database in packets.
 */
public class LobStream extends InputStream implements ClosableWithReason, NoExceptionStream {

    protected Connection connection;
    protected Session statement;
    protected MimBuf buffer;
    protected int statementId;
    protected int lobColumn;
    protected byte[] lobLocator;

    protected long totalLength; // The total length of the LOB.

    private long transactionNumber;
    private long compileNumber;

    /**
     * This counts bytes of the current server packet not yet read or cached.
     */
    protected int packetRemaining;
    protected byte[] cache; // Buffered bytes, for mark()ing.
    protected int cachedBytes; // Number of cached bytes.
    protected int cacheOffset; // Offset into cache, to read next char.
    protected long nextPacketOffset; // Offset of next server packet to request

    protected long position; // Logical position in stream
    protected long markedPosition; // Saved logical position (for mark/reset)
    protected int markLimit; // Bytes we might still need to cache (beyond 'cached').

    private String closeMessage;
    private boolean streamedFlag; // Passed on when requesting packets

    public LobStream(Connection connection, Session statement, int statementId, int lobColumn, byte[] lobLocator, long totalLength, boolean streamedFlag) {
        this.connection = connection;
        this.statement = statement;
        // The snapshot of txCounter lets checkValid close this stream once a later transaction
        // starts.
        this.transactionNumber = connection.txCounter;
        if (statement != null)
            this.compileNumber = statement.getCompNumber();
        // This buffer is fourteen words, used only to request packets.
        this.buffer = connection.newMimBuf(ErrorFactory.wordsToBytes(14));
        this.statementId = statementId;
        this.lobColumn = lobColumn;
        this.lobLocator = lobLocator;
        this.totalLength = totalLength;

        // Initialize state
        this.cache = null;
        this.cachedBytes = 0;
        this.packetRemaining = 0;
        this.nextPacketOffset = 0;
        this.position = 0;
        this.markedPosition = 0;
        this.markLimit = 0;
        this.streamedFlag = streamedFlag;
    }

    /**
     * Returns the number of bytes that are currently available to read.
     * 
     * @return cached bytes plus bytes left in the current packet
     */
    public int available() throws IOException {
        return availableNoException();
    }

    /**
     * Like available(), but without throwing IOException.
     */
    public int availableNoException() {
        // Data not yet requested from the server is not counted, so this never blocks.
        return cachedBytes + packetRemaining;
    }

    /**
     * Close the stream. No further access will be possible.
     */
    public void close() throws IOException {
        try {
            closeWithReason("close() was called");
        } catch (java.sql.SQLException e) {
            throw ErrorFactory.toIOException(e);
        }
    }

    protected void closeWithReason(String reason) throws java.sql.SQLException {
        // A null connection means the stream is already closed, so repeated closes do nothing.
        if (connection != null) {
            synchronized (connection) {
                closeReason(reason);
            }
        }
    }

    public void closeReason(String reason) throws java.sql.SQLException {
        // Unread packet bytes must be skipped before connection is cleared, because skipping goes
        // through the connection.
        flushPending();
        this.cache = null;
        this.cachedBytes = 0;
        this.markedPosition = 0;
        this.connection = null;
        this.closeMessage = reason;
    }

    /**
     * Mark the current position, up to <code>readlimit</code> bytes will be remembered and can then be re-read again.
     * 
     * @param readlimit the number of bytes we are going to mark
     */
    public void mark(int readlimit) {
        // This only records the position and limit; the cache is filled later by reads.
        markedPosition = position;
        markLimit = readlimit;
    }

    /**
     * If mark() and reset() are possible, this returns true.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Rewind to previous mark. Never read more bytes then the readlimit specified in the mark method before using reset.
     */
    public void reset() throws IOException {
        try {
            if (position != markedPosition) {
                // A rewind inside the cache is done by moving the offset: cacheOffset 100 after
                // reading 30 since the mark becomes 70, and cachedBytes grows by 30.
                if ((cachedBytes > 0) && (position - markedPosition <= cacheOffset)) {
                    cacheOffset -= position - markedPosition;
                    cachedBytes += position - markedPosition;
                    position = markedPosition;
                } else {
                    flushPending();
                    cachedBytes = 0;
                    // Otherwise the rest of the packet is dropped and the next packet is requested
                    // from the mark.
                    nextPacketOffset = markedPosition;
                    position = markedPosition;
                }
            }
        } catch (java.sql.SQLException e) {
            throw ErrorFactory.toIOException(e);
        }
    }

    /**
     * Skip n bytes, return number of bytes skipped.
     */
    public long skip(long n) throws IOException {
        // A negative n skips nothing.
        long requested = Math.max(0, n);
        long remaining = requested;
        checkValid();
        try {
            if (cachedBytes > 0 && remaining > 0) {
                long toSkip = Math.min(cachedBytes, remaining);
                cachedBytes -= toSkip;
                cacheOffset += toSkip;
                position += toSkip;
                remaining -= toSkip;
            }
            // Bytes skipped past the cache are not kept in it, so the cache no longer ends with the
            // bytes since the mark; reset() then requests them again.
            if (remaining > 0)
                cacheOffset = 0;
            if (packetRemaining > 0 && remaining > 0) {
                long toSkip = Math.min(packetRemaining, remaining);
                // Skipping inside a packet still has to consume those bytes from the server.
                connection.skipServerBytes(null, toSkip);
                packetRemaining -= toSkip;
                position += toSkip;
                remaining -= toSkip;
            }
            // Beyond the current packet nothing is transferred; position moves, capped at
            // totalLength.
            if (remaining > 0) {
                long toSkip = Math.min(totalLength - position, remaining);
                position += toSkip;
                remaining -= toSkip;
            }
            // Once the cache and the current packet are used up, the next packet request starts
            // wherever skipping stopped.
            if (cachedBytes == 0 && packetRemaining == 0)
                this.nextPacketOffset = position;
            return requested - remaining;
        } catch (java.sql.SQLException e) {
            throw ErrorFactory.toIOException(e);
        }
    }

    /**
     * Single-byte input; it would be inefficient to use this for large objects.
     */
    public int read() throws IOException {
        checkValid();
        // This buffers up to 4096 bytes of the current packet; with no packet open it buffers
        // nothing and read(byte[]...) fetches one.
        if (cachedBytes == 0) {
            try {
                bufferAhead(4096);
            } catch (java.sql.SQLException e) {
                throw ErrorFactory.toIOException(e);
            }
        }
        byte[] b = connection.allocator.getScratchBytes(3);
        if (this.read(b, 0, 1) == 1) {
            return ErrorFactory.toUnsigned(b[0]);
        } else {
            return -1; // EOF
        }
    }

    /**
     * Read into given array segment. Reads immediately available data up to max 'amount'. Return value indicates how many were read. May return
     * less than asked unless we have reached the end of the byte stream.
     */
    public int read(byte[] data, int offset, int amount) throws IOException {
        int dest = offset;
        int remaining = amount;
        int read = 0; // Number of bytes read so far at routine level
        boolean end = false;

        checkValid();
        // checkValid throws when the stream is closed, so connection is non-null here.
        synchronized (connection) {
            try {
                while (remaining > 0 && !end) {
                    // First, get from cache
                    if (cachedBytes > 0 && remaining > 0) {
                        int toCopy = Math.min(cachedBytes, remaining);
                        System.arraycopy(cache, cacheOffset, data, dest, toCopy);
                        dest += toCopy;
                        remaining -= toCopy;

                        cachedBytes -= toCopy;
                        cacheOffset += toCopy;
                        read += toCopy;
                    }

                    // Next, get from server.
                    if (remaining > 0 && !end) {
                        if (packetRemaining == 0) {
                            // End is reported only when no packet data is left and every byte up
                            // to totalLength has been requested.
                            if (nextPacketOffset >= totalLength) {
                                end = true;
                                continue;
                            }
                            getAnotherPacket(connection.bufferSize);
                        }

                        int toRead = Math.min(packetRemaining, remaining);
                        // readChunk may deliver fewer bytes than toRead; the loop continues for
                        // the rest.
                        int consumed = connection.readChunk(null, data, dest, toRead);

                        // Add to cache if marked (and not too big)
                        if (markLimit > 0 && cache != null) {
                            if (cacheOffset + consumed <= cache.length) {
                                System.arraycopy(data, dest, cache, cacheOffset, consumed);
                                cacheOffset += consumed;
                                markLimit -= consumed;
                            } else {
                                cacheOffset = 0;
                                markLimit = 0;
                            }
                        } else {
                            cacheOffset = 0;
                        }
                        dest += consumed;
                        remaining -= consumed;
                        packetRemaining -= consumed;
                        read += consumed;
                    }
                }

            } catch (java.sql.SQLException e) {
                throw ErrorFactory.toIOException(e);
            }
        }
        // -1 only when nothing at all was read; a partial read at the end returns its count.
        if (end && read == 0) { // EOF for InputStream is -1
            return -1;
        }
        // position moves only after the loop, so an exception leaves it at its old value.
        position += read;
        return read;
    }

    /**
     * Skip the rest of the current server packet
     */
    protected void flushPending() throws java.sql.SQLException {
        if (packetRemaining > 0) {
            connection.skipServerBytes(null, packetRemaining);
            packetRemaining = 0;
        }
    }

    /**
     * (Attempt to) buffer maxAhead bytes into cache from current packet.
     */
    private void bufferAhead(int maxAhead) throws java.sql.SQLException {
        // At most the rest of the current packet is buffered. The cache grows with unread bytes
        // moved to its front.
        int toBuffer = Math.min(maxAhead, packetRemaining);
        if (packetRemaining > 0) {
            if (cache == null) {
                cache = new byte[toBuffer];
            } else if (cache.length < cacheOffset + cachedBytes + toBuffer) {
                byte[] xcache = new byte[cachedBytes + toBuffer];
                System.arraycopy(cache, cacheOffset, xcache, 0, cachedBytes);
                cache = xcache;
                cacheOffset = 0;
            }
            while (toBuffer > 0) {
                int consumed = connection.readChunk(null, cache, cacheOffset + cachedBytes, toBuffer);
                packetRemaining -= consumed;
                toBuffer -= consumed;
                cachedBytes += consumed;
                if (markLimit > 0) {
                    markLimit -= consumed;
                }
            }
            // markLimit can overshoot below zero by the last chunk, so it is clamped.
            if (markLimit < 0)
                markLimit = 0;
        }
    }

    /**
     * Read ahead rest of this (current) packet into the cache, but don't go on to next.
     */
    public void saveToBuffer() throws java.sql.SQLException {
        // Integer.MAX_VALUE means the whole rest of the current packet.
        bufferAhead(Integer.MAX_VALUE);
    }

    /**
     * Request another packet from the server and update the packet state.
     */
    public void getAnotherPacket(int length) throws java.sql.SQLException {
        // The server offset is 1-based, hence nextPacketOffset + 1. readLength may be less than
        // requested.
        int readLength = buffer.readLob(null, statementId, lobColumn, lobLocator, 0, totalLength, nextPacketOffset + 1, length, streamedFlag);
        // Register this stream with the connection for the packet just requested
        connection.setCurrentStream(this);
        // position is not moved here: read() adds every byte it returns once, after its loop.
        packetRemaining = readLength;
        nextPacketOffset += readLength;
    }

    /**
     * This should make sure that the stream is closed correctly. Never rely on this to be invoked though.
     */
    protected void finalize() throws Throwable {
        if (connection != null && DebugLog.finalizeTrace) {
            DebugLog.println("MIMJDBC LobStream is finalized");
        }
        try {
            // Errors from close are ignored here.
            close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Check if this object is still valid. Invalidate if the transaction was committed or the statement recompiled.
     */
    void checkValid() throws IOException {
        try {
            // A committed transaction or a recompiled statement closes the stream for good; every
            // later call throws -22076 with that reason.
            if ((connection != null) && (transactionNumber < connection.txCounter)) {
                closeReason("the transaction was committed");
            } else if ((statement != null) && !statement.isSameCompilation(compileNumber)) {
                closeReason("the statement was recompiled");
            }
            if (connection == null) {
                throw ErrorFactory.createException(-22076, closeMessage);
            }
        } catch (java.sql.SQLException e) {
            throw ErrorFactory.toIOException(e);
        }
    }

    boolean hasMoreData() throws IOException {
        // Packets not yet requested are not counted, so this is false between packets even if the
        // LOB has more bytes.
        return packetRemaining > 0 || cachedBytes > 0;
    }

    public boolean usesSameConnection(Connection theConnection) {
        return (theConnection == connection);
    }
}
