package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * A class for reading results from a cursor. It caches the fetched row
 * blocks of a "buffered forward only" cursor.
 *
 */

public class BufferedResultSet extends ResultSet {
    protected int fetchDirection;
    protected int rowsFetched;
    private int moveCount;
    protected int lastRowNumber;

    /**
     * Cached row blocks in fetch order. A null slot is free and is reused by addEntry; the array
     * grows only when no slot is free.
     */
    RowWindow[] cache = new RowWindow[2];

    BufferedResultSet(Statement statement) {
        super(statement);
        kindName = "buffered forward only";
        resultSetType = -1009; // buffered forward-only cursor type
    }

    /**
     * Initialize the cursor state for a new result.
     */
    void initialize(ResultSetMetaData meta, int concurrency, int fetchSize,
            int maxRows, MimBuf buffer, PackedColumn reader) throws SQLException {

        super.initialize(meta, concurrency, fetchSize, maxRows, buffer, reader);
        // -1 means the number of the last row is not known yet.
        lastRowNumber = -1;
        rowsFetched = 0;
        fetchDirection = java.sql.ResultSet.FETCH_FORWARD;
    }

    // This function fetches row blocks and adds them to the cache,
    // until the desired position is in the cache.
    protected void fetchUpTo(int position) throws SQLException {

        // Fetches only on a cache miss; a hit leaves the reader already on the row.
        if (!seekInCache(position)) {
            blockStart = position;
            // Fetch buffer blocks and store in cache, until we have the desired position.
            do {
                RowWindow lastEntry = lastEntry();

                // loadEntry ignores null, so the first pass reads from the buffer and reader set
                // by initialize.
                loadEntry(lastEntry); /* Load the last entry into this set */

                // Check if we should get a new buffer.
                if (cache[0] != null) {
                    /*
                     * For the second and subsequent fetches, may replace buffer.
                     */
                    buffer = statement.connection.ensureBuffer(null, fetchSize + 100);
                    // From the second block on, a buffer is obtained through ensureBuffer and
                    // prepared for fetchSize before the next batch is read.
                    buffer.prepareSized(fetchSize);

                    /* Get a new batch and initialize its columns. */
                    reader = buffer.getTransientBatch();

                    // Variable-length batches must have their columns bound to the new reader
                    // before readBatch.
                    if (reader.isNewProtocol()) {
                        ColumnList.writeLayout(resultMeta.keyColumns,
                                reader);
                    }
                }

                super.readBatch(reader);
                // lastRowNumber is set only once, from the first batch read while fetchComplete is
                // false.
                if (!fetchComplete && lastRowNumber == -1) {
                    lastRowNumber = getLastRowIndex();
                }
                // Add the fetched block to the cache.
                addEntry(buffer, reader, blockStart, blockSize);

            } while ((position > getLastRowIndex() || position < 0) && lastRowNumber == -1);
        }

        if (position < 0) {
            /*
             * A negative position counts from the last row; seek the
             * corresponding positive position in the cache.
             */
            assert (lastRowNumber != -1);
            // Example: lastRowNumber 50, position -1 gives 50 and -3 gives 48; anything before row
            // 1 is clamped to 1.
            int truePosition = lastRowNumber + 1 + position;
            if (truePosition < 1) {
                truePosition = 1;
            }
            boolean found = seekInCache(truePosition);
            assert found;
        }

        /* Update meta information */
        if (statement.largestResultSet < getLastRowIndex())
            statement.largestResultSet = getLastRowIndex();

    }

    // Returns the last entry in the list.
    RowWindow lastEntry() {
        // Scanning from the end skips freed slots; the result is null when the cache is empty.
        int last = cache.length - 1;
        while (last >= 0 && cache[last] == null) {
            last--;
        }
        if (last < 0)
            return null;
        else
            return cache[last];
    }

    // Returns true if row position "seek" is found in the cache.
    boolean seekInCache(int seek) {
        for (int i = 0; i < cache.length; i++) {
            if (cache[i] != null) {
                // A block covers startRow through getEndRow, inclusive.
                if (cache[i].startRow <= seek && cache[i].getEndRow() >= seek) {
                    loadEntry(cache[i]);

                    if (reader.isNewProtocol()) {
                        // Step row by row from the start of the block.
                        this.currentRow = blockStart;
                        // Rows start at offset 4 in the batch.
                        int startPosition = 4;
                        reader.seekRow(startPosition);

                        while (this.currentRow < seek) {
                            // Variable-length rows are reached only by walking every earlier row
                            // of the block, adding each aligned length.
                            startPosition += SqlErrors.bytesToWords(
                                    ColumnList.entrySize(resultMeta.columns, reader));
                            reader.seekRow(startPosition);
                            this.currentRow++;
                        }
                    } else {
                        this.currentRow = seek;
                        // Fixed-length rows are reached directly, from the row length rounded up
                        // to 4-byte words.
                        reader.seekRow(4 + ((this.currentRow - blockStart) *
                                ((ColumnList.entrySize(resultMeta.columns, reader) + 3) / 4)));
                    }

                    return true;
                }
                // Delete objects "behind" our position, when this is a forward-only result set
                if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY && cache[i].getEndRow() <= seek) {
                    // For forward-only, blocks ending at or before seek are dropped as the cursor
                    // advances, and their slots are freed for reuse.
                    cache[i] = null;
                }
            }
        }
        return false;
    }

    // Sets the data in this result set to the parameter 'entry'
    void loadEntry(RowWindow entry) {
        if (entry != null) {
            buffer = entry.buffer;
            reader = entry.reader;
            this.blockStart = entry.startRow;
            this.blockSize = entry.rowCount;
        }
    }

    // Make room in the list and add a new entry
    void addEntry(MimBuf buffer, PackedColumn reader, int blockStart, int blockSize) {
        int position = 0;
        // Find the first null (empty) cell in the array.
        while (position < cache.length && cache[position] != null && position < cache.length) {
            position++;
        }
        // No empty cell: expand the cache.
        if (position >= cache.length) {
            // Growth example: 2 slots become 14, then 38.
            RowWindow[] newCache = new RowWindow[cache.length * 2 + 10];
            System.arraycopy(cache, 0, newCache, 0, cache.length);
            cache = newCache;
        }

        cache[position] = new RowWindow(this);
        cache[position].buffer = buffer;
        cache[position].reader = reader;
        cache[position].startRow = blockStart;
        cache[position].rowCount = blockSize;
    }

    public boolean next() throws SQLException {
        synchronized (statement.connection) {
            // When the base class runs off the current block, forward-only tries the cache first.
            // Scrollable reloads the current entry and goes through moveToRow, which fetches as
            // needed.
            boolean result = super.next();
            if (!result) {
                if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
                    if (seekInCache(currentRow + 1)) {
                        result = true;
                    } else {
                        result = super.next();
                    }
                } else {
                    loadEntry(currentEntry);
                    result = moveToRow(currentRow + 1);
                }
            }
            return result;
        }
    }

    public boolean previous() throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            return super.previous();
        }
        synchronized (statement.connection) {
            loadEntry(currentEntry);
            // Moving before row 1 parks the cursor at 0, before the first row.
            if (currentRow - 1 < 1) { // -1 because we're moving BACK in the set
                currentRow = 0;
                moveOffResult();
                return false;
            }
            return moveToRow(currentRow - 1);
        }
    }

    public boolean absolute(int row) throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            return super.absolute(row);
        }
        synchronized (statement.connection) {
            loadEntry(currentEntry);
            boolean result;
            // Negative rows are resolved here only when the last row is known. Example:
            // lastRowNumber 20, row -1 gives 20 and -25 gives before first. Otherwise moveToRow
            // fetches to find the end.
            if (row < 0 && this.lastRowNumber != -1) {
                if ((lastRowNumber + row) + 1 < 1) {
                    currentRow = 0;
                    moveOffResult();
                    return false;
                }
                result = moveToRow((lastRowNumber + row) + 1);
            } else if (row == 0) {
                this.beforeFirst();
                return false;
            } else {
                result = moveToRow(row);
            }
            return result;
        }
    }

    public boolean relative(int offset) throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            return super.relative(offset);
        }
        synchronized (statement.connection) {
            int row = currentRow + offset;

            loadEntry(currentEntry);
            if (row < 1) {
                currentRow = 0;
                moveOffResult();
                return false;
            }
            return moveToRow(row);
        }
    }

    public void afterLast() throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            super.afterLast();
        } else {
            synchronized (statement.connection) {
                loadEntry(currentEntry);
                if (this.lastRowNumber == -1) {
                    // Forces fetching to the end so lastRowNumber is known before moving one past
                    // it.
                    moveToRow(-1);
                }
                moveToRow(this.lastRowNumber + 1);
            }
        }
    }

    public void beforeFirst() throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            super.beforeFirst();
        } else {
            synchronized (statement.connection) {
                loadEntry(currentEntry);
                currentRow = 0;
                moveOffResult();
            }
        }
    }

    public boolean first() throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            return super.first();
        }
        synchronized (statement.connection) {
            loadEntry(currentEntry);
            if (lastRowNumber == -1) {
                return moveToRow(1);
            } else if (lastRowNumber == 0) {
                currentRow = 0;
                moveOffResult();
                return false;
            } else {
                return moveToRow(1);
            }
        }
    }

    public boolean last() throws SQLException {
        if (resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY) {
            return super.last();
        }
        if (this.lastRowNumber == -1) {
            // With the last row unknown, absolute(-1) fetches up to the end.
            return absolute(-1);
        }
        synchronized (statement.connection) {
            loadEntry(currentEntry);
            return moveToRow(this.lastRowNumber);
        }
    }

    // Moves to row "row" in the result set.
    protected boolean moveToRow(int row) throws SQLException {
        checkOpen();
        clearWarnings();
        // If we have a cursor but have moved outside of the resultsets boundaries.
        if ((row > lastRowNumber && lastRowNumber != -1) || lastRowNumber == 0) {
            reader.seekRow(reader.getHeaderLength() + 1);
            currentRow = lastRowNumber + 1;
            moveOffResult();
            return false;
        }
        /*
         * If maxRows > 0, convert a negative row number to the correct
         * positive row number for comparison with currentRow. E.g. if
         * maxRows is 100, -1 should correspond to 100, -2 should correspond
         * to 99, and so on.
         */
        if (maxRows > 0 && row < 0) {
            row = Math.max(0, maxRows + 1 + row);
            // Move off result if row is before first row now valid.
            if (row < 1) {
                reader.seekRow(4);
                currentRow = 0;
                moveOffResult();
                // Before the first row, like every other move off the result.
                return false;
            }
        }

        int originalRow = row;

        if (row > getLastRowIndex() || row < blockStart) {
            // calculate move count
            moveCount = fetchSize;

            if (maxRows > 0) {
                // moveCount only decides whether a fetch happens. Example: fetchSize 100, maxRows
                // 50, row 60 gives min(100, -9) = -9, so nothing is fetched.
                moveCount = Math.min(moveCount, maxRows - Math.abs(originalRow) + 1);
            }

            if (originalRow < 0) {
                moveCount = Math.min(fetchSize, -originalRow);
            } else if (lastRowNumber != -1) {
                moveCount = Math.min(moveCount, lastRowNumber - originalRow + 1);
            }

            if (moveCount > 0) {
                fetchUpTo(originalRow);
                reader.seekRow(4);
                currentRow = blockStart;
                if (originalRow < 0) {
                    if (lastRowNumber == -1)
                        throw SqlErrors.newException(-22046, "moveCursor");
                    // Once fetched, a negative row becomes a positive one. Example: lastRowNumber
                    // 40, row -2 gives 39.
                    row = lastRowNumber + 1 + row;
                }
                if (maxRows > 0) {
                    if (lastRowNumber == -1 || lastRowNumber > maxRows) {
                        // With maxRows set, the last row reported never exceeds maxRows.
                        lastRowNumber = maxRows;
                    }
                }
            }
        }

        // The row is still outside the fetched block: move off the result.
        if (row > getLastRowIndex() || row < blockStart) {
            // Below the block the cursor goes before first; above it, after last. Row 0 (a
            // negative row resolved to before row 1) is below it as well.
            if (row < 1) {
                currentRow = 0;
            } else {
                // A row past maxRows is not fetched (moveCount), so the last row may still be
                // unknown (-1): read up to it first.
                if (lastRowNumber == -1)
                    fetchUpTo(-1);
                currentRow = lastRowNumber + 1;
            }
            reader.seekRow(reader.getHeaderLength() + 1);
            moveOffResult();
            return false;
        }

        if (!reader.isNewProtocol()) {
            // The row length is rounded up to 4 bytes. Example: length 10 takes 12 bytes, so the
            // third row of the block is 24 bytes in.
            reader.setIntPos(4, ((row - blockStart) *
                    ((ColumnList.entrySize(resultMeta.columns, reader) + 3) / 4 * 4)));
            currentRow = row;
        } else {
            int startPosition = reader.currentRowNumber();
            // Walking only goes forward, so moving back, or starting from before first, restarts
            // at the block start.
            if (row < currentRow || currentRow < 1) {
                startPosition = 4;
                currentRow = blockStart;
                reader.seekRow(startPosition);
            }
            while (currentRow < row) {
                startPosition += SqlErrors.bytesToWords(
                        ColumnList.entrySize(resultMeta.columns, reader));
                reader.seekRow(startPosition);
                currentRow++;
            }
        }
        return ((currentRow >= blockStart) && (currentRow <= getLastRowIndex()));
    }

    /**
     * Set the fetchDirection for this ResultSet.
     */
    public void setFetchDirection(int d) throws SQLException {
        if (d == java.sql.ResultSet.FETCH_FORWARD || d == java.sql.ResultSet.FETCH_REVERSE
                || d == java.sql.ResultSet.FETCH_UNKNOWN) {
            this.fetchDirection = d;
        } else {
            throw SqlErrors.newException(-22081, String.valueOf(d));
        }
    }

    /**
     * Get the fetchDirection for this ResultSet.
     */
    public int getFetchDirection() throws SQLException {
        return this.fetchDirection;
    }

    /**
     * Get the type of this ResultSet.
     */
    public int getType() throws SQLException {
        // cache is null only after close.
        return cache != null ? -1009 : java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * This method is called when moving off the ResultSet.
     */
    protected void moveOffResult() throws SQLException {
        // NOOP
    }

    public void close() throws SQLException {
        synchronized (statement.connection) {
            super.close();
            cache = null;
        }
    }

    void reloadFirstRow() throws SQLException {
        // Makes row 1 cached again before resetting the position.
        fetchUpTo(1);
        resetPosition();
    }
}
