package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

/**
 * The driver's forward-only result set, and the base of the buffered and scrollable ones. Rows come
 * from the server in blocks: each block is read into buffer through MimBuf.fetchRows, and reader
 * is positioned on the current row of the block, so every getter takes the column's ColumnMeta
 * and reads the value at the reader. The columns report wasNull and warnings back to this object,
 * which is their ColumnVisitor.
 */
public class ResultSet implements java.sql.ResultSet, ColumnVisitor {

    /** The statement that produced the result; it gives the connection and the server id. */
    Statement statement;

    /** Words for the kind of result set, used in messages ("forward only", "scrollable", ...). */
    String kindName = "forward only";

    /** Message number of the object name used in the "is closed" error. */
    int stateCode = 216;

    /** JDBC type code of the result set, or the driver's -1009/-1010 for the buffered types. */
    int resultSetType = java.sql.ResultSet.TYPE_FORWARD_ONLY;

    /** Concurrency the statement asked for, CONCUR_READ_ONLY or CONCUR_UPDATABLE. */
    int concurrency = java.sql.ResultSet.CONCUR_READ_ONLY;

    ResultSetMetaData resultMeta;

    /** Size in bytes of the buffer a block of rows is read into. */
    int fetchSize;

    /** The statement's maxRows; 0 means no limit. */
    int maxRows;

    /** Buffer that holds the current block. */
    MimBuf buffer;

    /** Batch of the current block, positioned on the current row. */
    PackedColumn reader;

    /**
     * Number of the current row, from 1. 0 is before the first row; one past the last row is after
     * it. When the row is in the current block, reader is on it.
     */
    int currentRow;

    /** Row number of the first row in the current block, and the number of rows in the block. */
    int blockStart;
    int blockSize;

    /** Row the next fetch starts at; a negative row counts from the end. */
    int nextFetchRow;

    /** Set once a block has been read since initialize. */
    boolean initialized;

    /**
     * True while the last block came back complete, so the server may have more rows. It is false
     * once a fetch returned no rows or reached the total the server reported.
     */
    boolean fetchComplete;

    /** Highest row number known to exist, never above maxRows when that is set. */
    int maxRowSeen;

    /** Cached block that holds the current row (used by the buffered result sets). */
    RowWindow currentEntry;

    boolean closed = false;
    int closeReason = 311;

    /** Fetch size the application set, in rows; a hint only. */
    private int rowFetchSize;

    /** Name under which the result set is found for positioned statements, or null. */
    private String registeredName;

    private SQLWarning warnings;
    private boolean wasNull;

    /** Streams handed out that read straight from the row buffer. */
    private final Vector openStreams = new Vector();

    ResultSet(Statement statement) {
        this.statement = statement;
    }

    /**
     * Initialize the result set for one execution: takes the description, the concurrency, the
     * buffer size, maxRows and the buffer. When no reader is given, a batch for the first fetch is
     * prepared in the buffer. The previous state, including the closed state, is cleared.
     */
    void initialize(ResultSetMetaData meta, int concurrency, int fetchSize, int maxRows,
            MimBuf buffer, PackedColumn reader) throws SQLException {
        closeStreams("the statement was executed again");
        this.resultMeta = meta;
        this.concurrency = concurrency;
        this.fetchSize = fetchSize;
        this.maxRows = maxRows;
        this.buffer = buffer;
        this.reader = reader;
        if (reader == null) {
            newBatch();
        }
        currentRow = 0;
        blockStart = 1;
        blockSize = 0;
        nextFetchRow = 1;
        initialized = false;
        fetchComplete = true;
        maxRowSeen = 0;
        currentEntry = null;
        closed = false;
        closeReason = 311;
        warnings = null;
        wasNull = false;
        rowFetchSize = statement.fetchSize;
        meta.applyVisitor(this);
        registerCursor();
    }

    /**
     * Prepares buffer for a block of fetchSize bytes and makes reader a new batch in it.
     * Variable-length batches must have their columns bound before the fetch.
     */
    private void newBatch() {
        buffer.prepareSized(fetchSize);
        reader = buffer.getTransientBatch();
        if (reader.isNewProtocol()) {
            ColumnList.writeLayout(resultMeta.keyColumns, reader);
        }
    }

    /**
     * Runs after initialize, when the statement hands out the result set.
     */
    void start() throws SQLException {
        synchronized (statement.connection) {
            reloadFirstRow();
        }
    }

    /**
     * Reads the first block and goes before the first row.
     */
    void reloadFirstRow() throws SQLException {
        readBatch(reader);
        resetPosition();
    }

    /**
     * Goes before the first row of the current block.
     */
    void resetPosition() throws SQLException {
        currentRow = 0;
        reader.seekRow(4);
    }

    /**
     * Makes the result set findable by its cursor name, so that a positioned UPDATE or DELETE
     * ("WHERE CURRENT OF name") reaches it. The name set with Statement.setCursorName wins over the
     * one the server gave the result.
     */
    private void registerCursor() {
        String name = statement.cursorName != null ? statement.cursorName : resultMeta.resultName;
        registeredName = null;
        if (name != null && name.length() > 0 && statement.connection.statementCache != null) {
            statement.connection.statementCache.put(name, this);
            registeredName = name;
        }
    }

    private void unregisterCursor() {
        if (registeredName != null && statement.connection.statementCache != null
                && statement.connection.statementCache.get(registeredName) == this) {
            statement.connection.statementCache.remove(registeredName);
        }
        registeredName = null;
    }

    /**
     * Sets the first row of the next block that readBatch fetches into the batch in. A negative
     * row counts from the last row.
     */
    void requestRows(PackedColumn in, long startRow) {
        nextFetchRow = (int) startRow;
    }

    /**
     * Sends one fetch for the batch in and reads the block it brings. The block starts at the row
     * set by requestRows, or after the previous block. Afterwards in and currentRow are on the
     * first row of the block. Returns the reply, whose word 5 is the total number of rows, or -1
     * while the server does not know it.
     */
    IntMap readBatch(PackedColumn in) throws SQLException {
        // The new block overwrites the rows that the open streams read from.
        closeStreams("the cursor was moved");
        int start = nextFetchRow;
        IntMap reply = buffer.fetchRows(statement, in, statement.getStatementId(), start, fetchSize);
        in.seekRow(4);
        blockStart = start;
        blockSize = resultMeta.columns.countEntries(in);
        currentRow = blockStart;
        nextFetchRow = start + blockSize;
        initialized = true;

        int total = reply.getInt(5);
        fetchComplete = blockSize > 0 && (total < 0 || getLastRowIndex() < total);
        maxRowSeen = Math.max(maxRowSeen, total >= 0 ? total : getLastRowIndex());
        if (maxRows > 0 && maxRowSeen > maxRows) {
            maxRowSeen = maxRows;
        }
        if (statement.largestResultSet < getLastRowIndex())
            statement.largestResultSet = getLastRowIndex();
        return reply;
    }

    /**
     * Number of the last row in the current block.
     */
    int getLastRowIndex() {
        // Block 11 with 5 rows ends at row 15; an empty block ends just before its start.
        return blockStart + blockSize - 1;
    }

    /**
     * Moves the reader to row currentRow + 1 when that row is in the current block; returns false
     * and leaves the position alone otherwise.
     */
    boolean advanceRow() throws SQLException {
        int row = currentRow + 1;
        if (row < blockStart || row > getLastRowIndex()) {
            return false;
        }
        if (row == blockStart) {
            // Rows start at word 4 of the batch.
            reader.seekRow(4);
        } else {
            // Each row takes its length rounded up to whole words.
            reader.seekRow(reader.currentRowNumber()
                    + SqlErrors.bytesToWords(ColumnList.entrySize(resultMeta.columns, reader)));
        }
        currentRow = row;
        return true;
    }

    /**
     * The scrollable and buffered result sets move through moveToRow when the block is used up,
     * so only the forward-only result set fetches the next block here, into the same buffer.
     */
    public boolean next() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            clearWarnings();
            boolean belowLimit = maxRows <= 0 || currentRow < maxRows;
            if (belowLimit && advanceRow()) {
                return true;
            }
            if (resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY) {
                return false;
            }
            while (belowLimit && fetchComplete) {
                newBatch();
                readBatch(reader);
                if (blockSize > 0) {
                    return true;
                }
            }
            // After the last row; an empty result stays at row 0.
            reader.seekRow(reader.getHeaderLength() + 1);
            currentRow = maxRowSeen > 0 ? maxRowSeen + 1 : 0;
            return false;
        }
    }

    private SQLException notForwardOnly(String method) {
        return SqlErrors.newException(-22000, method + " on a " + kindName + " result set");
    }

    public boolean previous() throws SQLException {
        throw notForwardOnly("previous()");
    }

    public boolean absolute(int row) throws SQLException {
        throw notForwardOnly("absolute()");
    }

    public boolean relative(int rows) throws SQLException {
        throw notForwardOnly("relative()");
    }

    public void afterLast() throws SQLException {
        throw notForwardOnly("afterLast()");
    }

    public void beforeFirst() throws SQLException {
        throw notForwardOnly("beforeFirst()");
    }

    public boolean first() throws SQLException {
        throw notForwardOnly("first()");
    }

    public boolean last() throws SQLException {
        throw notForwardOnly("last()");
    }

    public boolean isBeforeFirst() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            // An empty result is never before its first row.
            return currentRow == 0 && maxRowSeen > 0;
        }
    }

    public boolean isAfterLast() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return maxRowSeen > 0 && currentRow > maxRowSeen;
        }
    }

    public boolean isFirst() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return currentRow == 1;
        }
    }

    /**
     * The last row is known once the server has no more rows after it, or when it is row maxRows.
     */
    public boolean isLast() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            if (currentRow < 1 || currentRow > maxRowSeen) {
                return false;
            }
            return (maxRows > 0 && currentRow == maxRows)
                    || (!fetchComplete && currentRow == maxRowSeen);
        }
    }

    public int getRow() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return isAfterLast() ? 0 : currentRow;
        }
    }

    public void setFetchDirection(int direction) throws SQLException {
        // A forward-only result set reads forward only.
        if (direction != java.sql.ResultSet.FETCH_FORWARD) {
            throw SqlErrors.newException(-22081, String.valueOf(direction));
        }
    }

    public int getFetchDirection() throws SQLException {
        return java.sql.ResultSet.FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            if (rows < 0) {
                throw ErrorFactory.create(-22085);
            }
            rowFetchSize = rows;
        }
    }

    public int getFetchSize() throws SQLException {
        return rowFetchSize;
    }

    public int getType() throws SQLException {
        return resultSetType;
    }

    public int getConcurrency() throws SQLException {
        return concurrency;
    }

    public int getHoldability() throws SQLException {
        return statement.resultSetHoldability;
    }

    public java.sql.Statement getStatement() throws SQLException {
        return statement;
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return resultMeta;
        }
    }

    public int findColumn(String columnLabel) throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return resultMeta.findColumn(columnLabel);
        }
    }

    /**
     * The name positioned statements use to reach this result set.
     */
    public String getCursorName() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return registeredName != null ? registeredName : resultMeta.resultName;
        }
    }

    /**
     * Checks that the result set is open before a positioned statement is sent for its current
     * row.
     */
    void checkCursor() throws SQLException {
        checkOpen();
    }

    /**
     * Throws -22042 when the connection is gone (closing the result set first), and -22088 with
     * the close reason when the result set is closed.
     */
    protected void checkOpen() throws SQLException {
        if (statement.connection.open && statement.connection.connected) {
            if (closed) {
                throw ErrorFactory.createWithArgs(-22088,
                                    MessageText.getErrorText(stateCode),
                                    (closeReason > 0) ? "because " + MessageText.getErrorText(closeReason) : "");
            }
        } else {
            closeWithReason(310);
            throw ErrorFactory.create(-22042);
        }
    }

    public void close() throws SQLException {
        closeWithReason(306);
    }

    /**
     * Closes the streams handed out, drops the cursor name, gives the buffer back to the
     * connection and marks the result set closed with the given reason. A closed result set can
     * be set up again by initialize.
     */
    void closeWithReason(int reason) throws SQLException {
        synchronized (statement.connection) {
            if (!closed) {
                closeStreams("the result set was closed");
                unregisterCursor();
                if (buffer != null) {
                    statement.connection.returnBuffer(buffer);
                    buffer = null;
                }
                closed = true;
                closeReason = reason;
            }
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Called by the connection before a commit or rollback ends the transaction, which also ends
     * the server cursor of the result set.
     */
    void invalidate() throws SQLException {
        synchronized (statement.connection) {
            if (!closed) {
                repositionIfNeeded();
            }
        }
    }

    /**
     * Keeps the rows the result set still needs readable once the server cursor is gone. A
     * forward-only result set only holds its current block, so it is closed instead; the holdable
     * buffered result set reads its remaining rows into its cache.
     */
    void repositionIfNeeded() throws SQLException {
        closeWithReason(311);
    }

    private void closeStreams(String reason) throws SQLException {
        for (int i = 0; i < openStreams.size(); i++) {
            ((ClosableWithReason) openStreams.elementAt(i)).closeReason(reason);
        }
        openStreams.removeAllElements();
    }

    /**
     * Remembers a stream that reads straight from the row buffer, so that it is closed when the
     * buffer is refilled or the result set closes.
     */
    private <T> T track(T stream) {
        if (stream instanceof ColumnInputStream || stream instanceof ColumnReader) {
            openStreams.addElement(stream);
        }
        return stream;
    }

    /* ColumnVisitor and warnings */

    public void addWarning(SQLWarning w) {
        if (warnings == null) {
            warnings = w;
        } else {
            warnings.setNextWarning(w);
        }
    }

    public void clearWarnings() throws SQLException {
        synchronized (statement.connection) {
            warnings = null;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        synchronized (statement.connection) {
            return warnings;
        }
    }

    public void setWasNull(boolean wasNull) {
        this.wasNull = wasNull;
    }

    /**
     * Returns the flag the column set through setWasNull when its value was last read.
     */
    public boolean wasNull() throws SQLException {
        synchronized (statement.connection) {
            return wasNull;
        }
    }

    /* Getters by column index */

    /**
     * Checks the result set, the index and that the cursor is on a row (-22120 when not), and
     * returns the column's description. Indexes are one-based and the column list is zero-based.
     */
    private ColumnMeta column(int columnIndex) throws SQLException {
        checkOpen();
        resultMeta.checkColumnIndex(columnIndex);
        if (getRow() == 0) {
            throw ErrorFactory.create(-22120);
        }
        return resultMeta.columns.getColumn(columnIndex - 1);
    }

    public String getString(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getString(reader);
        }
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getBoolean(reader);
        }
    }

    public byte getByte(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getByte(reader);
        }
    }

    public short getShort(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getShort(reader);
        }
    }

    public int getInt(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getInt(reader);
        }
    }

    public long getLong(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getLong(reader);
        }
    }

    public float getFloat(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getFloat(reader);
        }
    }

    public double getDouble(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getDouble(reader);
        }
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getScaledBigDecimal(reader, scale);
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getBigDecimal(reader);
        }
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getBytes(reader);
        }
    }

    public Date getDate(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getDate(reader);
        }
    }

    public Time getTime(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getTime(reader);
        }
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getTimestamp(reader);
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getDateWithCalendar(reader, cal);
        }
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getTimeWithCalendar(reader, cal);
        }
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getTimestampWithCalendar(reader, cal);
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return track(column(columnIndex).getAsciiStream(statement, reader));
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return track(column(columnIndex).getUnicodeStream(statement, reader));
        }
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return track(column(columnIndex).getBinaryStream(statement, reader));
        }
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return track(column(columnIndex).getCharacterStream(statement, reader));
        }
    }

    public Object getObject(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getObject(statement, reader);
        }
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getObjectWithMap(statement, reader, map);
        }
    }

    public Ref getRef(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getRef(reader);
        }
    }

    public Array getArray(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getArray(reader);
        }
    }

    public URL getURL(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            return column(columnIndex).getUrl(reader);
        }
    }

    /**
     * The LOB is fetched before holdsLob is touched, and the flag is set only while the
     * connection's sentAutoCommit equals 88, as for CallableStatement.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            AbstractBlob b = column(columnIndex).getBlob(statement, reader);
            if (statement.connection.sentAutoCommit == 88) {
                statement.holdsLob = true;
            }
            return b;
        }
    }

    public Clob getClob(int columnIndex) throws SQLException {
        synchronized (statement.connection) {
            AbstractClob c = column(columnIndex).getClobLocator(statement, reader);
            if (statement.connection.sentAutoCommit == 88) {
                statement.holdsLob = true;
            }
            return c;
        }
    }

    /** National character columns are read like the others. */
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    /* Getters by column label */

    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    public Ref getRef(String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    /* Not supported by the driver */

    private SQLException notSupported(String feature) {
        return SqlErrors.newException(-22000, feature);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw notSupported("ResultSet.getRowId");
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw notSupported("ResultSet.getRowId");
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw notSupported("ResultSet.getNClob");
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw notSupported("ResultSet.getNClob");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw notSupported("ResultSet.getSQLXML");
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw notSupported("ResultSet.getSQLXML");
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw notSupported("ResultSet.getObject(int, Class)");
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw notSupported("ResultSet.getObject(String, Class)");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw notSupported("Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw notSupported("Wrapper.isWrapperFor");
    }

    /*
     * Rows are changed through positioned UPDATE and DELETE statements naming the cursor (see
     * getCursorName), not through the result set. As DatabaseMetaData reports, changes are not
     * detected, so the row state methods answer false.
     */

    public boolean rowUpdated() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return false;
        }
    }

    public boolean rowInserted() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return false;
        }
    }

    public boolean rowDeleted() throws SQLException {
        synchronized (statement.connection) {
            checkOpen();
            return false;
        }
    }

    public void insertRow() throws SQLException {
        throw notSupported("ResultSet.insertRow");
    }

    public void updateRow() throws SQLException {
        throw notSupported("ResultSet.updateRow");
    }

    public void deleteRow() throws SQLException {
        throw notSupported("ResultSet.deleteRow");
    }

    public void refreshRow() throws SQLException {
        throw notSupported("ResultSet.refreshRow");
    }

    public void cancelRowUpdates() throws SQLException {
        throw notSupported("ResultSet.cancelRowUpdates");
    }

    public void moveToInsertRow() throws SQLException {
        throw notSupported("ResultSet.moveToInsertRow");
    }

    public void moveToCurrentRow() throws SQLException {
        throw notSupported("ResultSet.moveToCurrentRow");
    }

    /* Updaters */

    public void updateNull(int columnIndex) throws SQLException {
        throw notSupported("ResultSet.updateNull");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw notSupported("ResultSet.updateBoolean");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw notSupported("ResultSet.updateByte");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        throw notSupported("ResultSet.updateShort");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        throw notSupported("ResultSet.updateInt");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        throw notSupported("ResultSet.updateLong");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw notSupported("ResultSet.updateFloat");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw notSupported("ResultSet.updateDouble");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw notSupported("ResultSet.updateBigDecimal");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        throw notSupported("ResultSet.updateString");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw notSupported("ResultSet.updateBytes");
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw notSupported("ResultSet.updateDate");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw notSupported("ResultSet.updateTime");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw notSupported("ResultSet.updateTimestamp");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw notSupported("ResultSet.updateObject");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw notSupported("ResultSet.updateObject");
    }

    public void updateNull(String columnLabel) throws SQLException {
        throw notSupported("ResultSet.updateNull");
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw notSupported("ResultSet.updateBoolean");
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw notSupported("ResultSet.updateByte");
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        throw notSupported("ResultSet.updateShort");
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        throw notSupported("ResultSet.updateInt");
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        throw notSupported("ResultSet.updateLong");
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw notSupported("ResultSet.updateFloat");
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw notSupported("ResultSet.updateDouble");
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw notSupported("ResultSet.updateBigDecimal");
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        throw notSupported("ResultSet.updateString");
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw notSupported("ResultSet.updateBytes");
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw notSupported("ResultSet.updateDate");
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw notSupported("ResultSet.updateTime");
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw notSupported("ResultSet.updateTimestamp");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw notSupported("ResultSet.updateObject");
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw notSupported("ResultSet.updateObject");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw notSupported("ResultSet.updateRef");
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw notSupported("ResultSet.updateRef");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw notSupported("ResultSet.updateArray");
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw notSupported("ResultSet.updateArray");
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw notSupported("ResultSet.updateRowId");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw notSupported("ResultSet.updateRowId");
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw notSupported("ResultSet.updateNString");
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw notSupported("ResultSet.updateNString");
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw notSupported("ResultSet.updateSQLXML");
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw notSupported("ResultSet.updateSQLXML");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateNCharacterStream");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateAsciiStream");
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateBinaryStream");
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateCharacterStream");
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw notSupported("ResultSet.updateBlob");
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateClob");
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw notSupported("ResultSet.updateNClob");
    }
}
