/*
 * Implements java.sql.Statement over a shared Connection. An execute call checks the statement is
 * open, clears the previous result, then sendQuery sends the SQL through a buffer borrowed from
 * the connection and reads the reply into resultMap and metaData. processResult then acts on the
 * kind of the current result: it opens a result set, runs a commit, rollback or login, or raises
 * an error. Most public methods synchronize on the connection object, so statements sharing one
 * connection run one at a time. Server statement ids come from the connection's beforeActions pool
 * and go back through addBeforeAction, or are dropped on the server by releaseStatement.
 */
package com.selnerio.jdbc;

import java.util.Vector;

public class Statement implements WarningReceiver, Session, java.sql.Statement {

    /**
     * Reused by kind-3 results through iob.prepareBatch; releaseStatement clears it.
     */
    protected PackedColumn plan;
    /**
     * One entry per result of the last send; closeWithReason sets it to null, after which
     * currentMetaData cannot be used.
     */
    protected ResultSetMetaData[] metaData;
    /**
     * Index used by currentMetaData; no code in this class changes it from 0.
     */
    protected int metaIndex = 0;

    /**
     * Server statement id, 0 meaning none is held; after every send it takes the id the reply
     * leaves in optionMap slot 3.
     */
    protected int statementId = 0;
    /**
     * When true, each send starts from id 0 and releaseStatement sends no checkpoint.
     */
    boolean reuseStatementId = false;

    /**
     * 0 means no limit; executeBatch sends -1 instead of 0, sendQuery sends the value as is.
     */
    protected int maxRows = 0;
    protected int maxFieldSize = 0;

    Connection connection;
    protected int fetchSize = 0;
    protected ResultSet resultSet = null;
    /**
     * -1 means no update count is available; clearStatement restores it.
     */
    protected int updateCount = -1;

    private int queryTimeout = 0;
    private java.sql.SQLWarning warnings = null;
    /**
     * SQL strings from addBatch, null when there are none; executeBatch sets it back to null
     * whether it succeeds or fails.
     */
    private Vector batch = null;
    /**
     * Sum of each batched string's length plus one for its ';' separator, which sizes
     * executeBatch's char buffer; "a" and "bc" give 2 + 3 = 5.
     */
    int batchLength = 0;
    protected boolean escapeProcessing = true;

    protected int resultSetHoldability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;

    boolean open = true;
    protected String cursorName = null;
    protected boolean cancelled = false;
    /**
     * Copied from connection.holdableCursorId after every sendQuery.
     */
    int lastServerState = 0;
    /**
     * True after leaveProgramIdent(true) and until enterProgramIdent; while it is set, close
     * throws instead of closing.
     */
    boolean inProgramIdent = false;
    /**
     * Message number whose text is put into the errors from close and checkOpen.
     */
    protected int stateCode = 213;
    protected char[] chars;
    protected int bufferLength;

    protected char[] sqlText;
    protected int sqlTextLength;
    /**
     * Message number naming why the statement was closed, set by closeWithReason; checkOpen adds
     * its text only when it is above 0.
     */
    protected int closeReason = 311;

    /**
     * Copy of the last reply map; it lives in this statement, so it stays readable after the
     * buffer goes back to the connection.
     */
    IntMap resultMap;
    /**
     * Sum of the value at offset 4 of every statement entry in the last reply; executeChars
     * rejects the execution if it is not 0.
     */
    int updateTotal;
    int largestResultSet = -1;

    protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetType;

    private int fetchDirection = java.sql.ResultSet.FETCH_FORWARD;

    long lastSequence;
    // The statement that getGeneratedKeys runs on, created by its first call.
    private java.sql.Statement keysStatement;

    // Bumped by 2 on every compilation; the low bit marks a released statement.
    private long compNumber = 0;

    /**
     * Set once a BLOB or CLOB has been handed out while the connection's sentAutoCommit is 88.
     */
    boolean holdsLob = false;

    /**
     * The assert requires an open connection, but only when assertions are enabled.
     */
    Statement(Connection connection) {
        assert connection.open;
        this.connection = connection;
    }

    Statement(Connection con, int type, int concurrency) throws java.sql.SQLException {
        // resultSetType must be stored before setConcurrency runs, because setConcurrency checks
        // concurrency against the type.
        this(con);
        validateType(con, type);
        resultSetType = type;
        setConcurrency(concurrency);
    }

    /**
     * Accepts the three standard types and the codes -1010 and -1009. TYPE_SCROLL_SENSITIVE is
     * accepted too, but adds a warning to the given receiver rather than failing.
     */
    protected void validateType(WarningReceiver warnings, int type) throws java.sql.SQLException {
        if (type != java.sql.ResultSet.TYPE_FORWARD_ONLY
                && type != -1010
                && type != -1009
                && type != java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE
                && type != java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
            throw ErrorFactory.createWithArg(-22083, String.valueOf(type));
        }
        if (type == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
            warnings.addWarning(
                    ErrorFactory.toWarning(ErrorFactory.create(-22063)));
        }
    }

    public void setResultSetType(int type) throws java.sql.SQLException {
        validateType(this, type);
        // Same rule as setConcurrency, checked from the other side, so type -1010 and
        // CONCUR_UPDATABLE are never both set, whichever is set first.
        if (type == -1010
                && this.resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE) {
            throw ErrorFactory.create(-22104);
        }
        resultSetType = type;
    }

    protected void setConcurrency(int concurrency) throws java.sql.SQLException {
        if (concurrency != java.sql.ResultSet.CONCUR_READ_ONLY
                && concurrency != java.sql.ResultSet.CONCUR_UPDATABLE) {
            throw ErrorFactory.createWithArg(-22084, String.valueOf(concurrency));
        }
        if (resultSetType == -1010
                && concurrency == java.sql.ResultSet.CONCUR_UPDATABLE) {
            throw ErrorFactory.create(-22104);
        }
        resultSetConcurrency = concurrency;
    }

    Statement(Connection con, int type, int concurrency, int holdability)
            throws java.sql.SQLException {
        this(con, type, concurrency);
        setHoldability(holdability);
    }

    /**
     * Checks the value range first, then asks the connection to accept the holdability before
     * storing it.
     */
    protected void setHoldability(int holdability) throws java.sql.SQLException {
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT
                && holdability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw ErrorFactory.createWithArg(-22090, String.valueOf(holdability));
        }
        connection.checkHoldable(holdability);
        resultSetHoldability = holdability;
    }

    public void cancel() throws java.sql.SQLException {
        checkOpen();
        connection.cancelIfActive(this);
    }

    public void clearWarnings() throws java.sql.SQLException {
        synchronized (connection) {
            warnings = null;
        }
    }

    /**
     * Closes the result set and drops the metadata, but leaves the server statement id alone;
     * close releases the id afterwards. A normal close (306) is passed to the result set as 309,
     * and any other reason is passed on unchanged.
     */
    void closeWithReason(int reason) throws java.sql.SQLException {
        if (resultSet != null) {
            resultSet.closeWithReason(reason == 306 ? 309 : reason);
        }
        clearStatement();
        metaData = null;
        open = false;
        closeReason = reason;
    }

    public void close() throws java.sql.SQLException {
        synchronized (connection) {
            // Closing an already closed statement does nothing.
            if (open) {
                if (inProgramIdent) {
                    throw ErrorFactory.createWithArg(-22071,
                                                    MessageText.getErrorText(stateCode));
                }
                // Order matters. The result set is closed and the statement marked closed, then
                // the server id is released, then the statement is removed from the connection's
                // cursor list. The statement of getGeneratedKeys is closed last.
                closeWithReason(306);
                releaseStatement();
                connection.removeCursorStatement(this);
                if (keysStatement != null)
                    keysStatement.close();
            }
        }
    }

    public boolean execute(String sql) throws java.sql.SQLException {
        boolean success = false;
        try {
            synchronized (connection) {
                // The connection's explain level goes in bit 6 and up, and the low bits give the
                // call kind: 0 execute, 1 query, 2 update. Explain level 1 with executeUpdate
                // gives 64 | 2 = 66.
                success = executeSql(sql, connection.getExplainLevel() << 6);
            }
        } finally {
            // Runs even if the execution throws, so an id with nothing open on it is still handed
            // back.
            releaseStatementId();
        }
        return success;
    }

    /**
     * Keeps the id while a result set exists or metaData holds more than one entry; otherwise the
     * id goes to connection.addBeforeAction and this statement drops it. executeQuery does not
     * call this, so a query's id stays until close.
     */
    private void releaseStatementId() {
        if (statementId != 0) {
            if ((metaData == null || metaData.length == 1)
                    && resultSet == null) {
                connection.addBeforeAction(statementId);
                statementId = 0;
            }
        }
    }

    /**
     * Sends the SQL, takes in the reply and applies its bookkeeping: statement id, metadata,
     * transaction flags, cursor registration, update totals and the last sequence value. Callers
     * must have run clearStatement first, and processResult reads the metaData set here.
     */
    protected void sendQuery(char[] chars, int length, boolean silent, int flags)
                                                    throws java.sql.SQLException {
        synchronized (connection) {
            if (reuseStatementId)
                statementId = 0;
            // Starts a new compilation number and clears the released mark.
            advanceCompNumber();
            if (statementId == 0) {
                statementId = connection.beforeActions.pop();
                if (statementId != 0) {
                    // An id taken from the pool is removed from the connection's afterActions so
                    // it does not stay queued there.
                    connection.afterActions.remove(statementId);
                }
            }
            MimBuf iob = connection.takeDefaultBuffer();
            IntMap optionMap = iob.getScratchMap();
            try {
                iob.ensureSqlCapacity(length);
                IntMap resultMap = iob.sendQuery(this, statementId, silent,
                        isUpdatable(), isScrollable(),
                        resultSetHoldability == java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT,
                        maxRows, maxFieldSize, false, escapeProcessing, flags,
                        chars, length);
                // The reply map lives in the borrowed buffer, which is returned in the finally
                // block, so it is copied into this statement's own map.
                this.resultMap = resultMap.duplicate(this.resultMap);
                metaData = ResultSetMetaData.readResultSetMetaData(this.resultMap);

                // For scrollable types, results of kind 1 get their key column widths, built from
                // the reply when absent, and visited into a fixed or variable buffer depending on
                // the reply's hasFixedKeys.
                if (isScrollable()) {
                    for (int index = 0; index < metaData.length; index++) {
                        if (ResultSetMetaData
                                .typeToKind(currentMetaData().typeCode) == 1) {
                            ValueSink keysSink;
                            if (resultMap.hasFixedKeys()) {
                                keysSink = new FixedBuffer(5);
                            } else {
                                keysSink = new VariableBuffer(10,0);
                            }
                            if (metaData[index].keyColumns == null) {
                                metaData[index].keyColumns = new ColumnWidths(resultMap, 0);
                            }
                            metaData[index].keyColumns.visitColumns(keysSink);
                        }
                    }
                }

                // Reply header slots: 4 statement count, 5 offset before the first statement
                // entry, 6 width of an entry, 8 offset before the first message, 9 message count.
                int statementCount = resultMap.getInt(4);
                int currentResult = resultMap.getInt(5) + 1;
                int statementWidth = resultMap.getInt(6);
                int warningIndex = 1 + resultMap.getInt(8);

                int messageCount = resultMap.getInt(9);
                // Only the first message is checked, and only a negative code goes to
                // throwIfError.
                if (messageCount > 0) {
                    int code = resultMap.getInt(warningIndex);

                    if (code < 0) {
                        connection.throwIfError(code, this);
                    }
                }
                updateCount = ResultSetMetaData.sumRowCounts(resultMap);
                updateTotal = 0;
                // Walks fixed-width statement entries. With slot 5 = 9 and width 6, two entries
                // start at 10 and 16, and updateTotal adds the values at 14 and 20.
                for (int s = 0; s < statementCount; s++) {
                    int t = resultMap.getInt(currentResult);
                    int kind = ResultSetMetaData.typeToKind(t);
                    // Results of kinds 4 and 5 mark the connection's transaction as active.
                    if (kind == 5) {
                        connection.txActive = true;
                    } else if (kind == 4) {
                        connection.txActive = true;
                    }

                    // The statement is put on the connection's cursor list unless the reply holds
                    // a single statement of type 42, 43, 47 or 48.
                    if (statementCount > 1 || (t != 42
                                    && t != 43
                                    && t != 47
                                    && t != 48)) {
                        connection.addCursorStatement(this);
                    }
                    updateTotal += resultMap.getInt(currentResult + 4);
                    currentResult += statementWidth;
                }

                // The sequence value comes from the reply on pipelining connections, from
                // optionMap slot 4 on servers that report isVersionAbove65, and is otherwise left
                // as it was.
                if (connection.canPipeline()) {
                    setLastSequence (ResultSetMetaData.readRowCountLong(resultMap));
                } else if (connection.isVersionAbove65()) {
                    setLastSequence (optionMap.getInt(4));
                }

            } catch (java.sql.SQLException e) {
                throw e;
            } finally {
                // Runs even when the send fails, so the statement always records the id the buffer
                // holds and the buffer always goes back.
                statementId = optionMap.getInt(3);
                lastServerState = connection.holdableCursorId;
                connection.returnBuffer(iob);
            }
        }
    }

    /**
     * Acts on the kind of the current result and returns true only when a result set was opened
     * (kind 1). Kinds 4 and 5 need nothing here, because sendQuery already set the transaction
     * flags. Kind 11 only marks the transaction started and active. Unknown kinds go to the
     * type-code switch, which lets the listed codes pass and raises -22054 for any other.
     */
    protected boolean processResult() throws java.sql.SQLException {
        if (metaData.length > 0) {
            switch (ResultSetMetaData.typeToKind(currentMetaData().typeCode)) {
            case 1: {
                // The borrowed buffer is passed to createResultSet and is not returned here.
                resultSet = createResultSet(connection.takeDefaultBuffer(), null);
                updateCount = 0;
                return true;
            }
            case 2: {
                // Kind 2 names another open result set, found in the connection's statementCache
                // by resultName, and runs a request against that result set's current row and
                // statement id; -22050 if no result set has that name.
                ResultSet procResultSet = (ResultSet) connection.statementCache.get(currentMetaData().resultName);
                if (procResultSet == null) {
                    throw ErrorFactory.createWithArg(-22050,
                                          currentMetaData().resultName);
                }
                procResultSet.checkCursor();
                MimBuf iob = connection.ensureBuffer(null, 100);
                try {
                    PackedColumn req = iob.newBatch(0);
                    updateCount = req.executeBatchCount(this, req, procResultSet.currentRow,
                            statementId, procResultSet.statement.getStatementId(), 1);
                } finally {
                    connection.returnBuffer(iob);
                }
                break;
            }
            case 3: {
                MimBuf iob = connection.ensureBuffer(null, 100);
                try {
                    plan = iob.prepareBatch(plan);
                    // The count from executeBatchRows is replaced with -1, so kind-3 results
                    // report no update count.
                    updateCount = plan.executeBatchRows(this, plan, 0, statementId, 1);
                    updateCount = -1;
                } finally {
                    connection.returnBuffer(iob);
                }
                break;
            }
            case 4:
            case 5:
                break;
            case 7: {
                // A null schemaName or catalogName is sent as an empty string; type code 43 sets
                // the boolean passed to sendLogin.
                String identName = "";
                String identPassword = "";
                if (currentMetaData().schemaName != null) {
                    identName = currentMetaData().schemaName;
                }
                if (currentMetaData().catalogName != null) {
                    identPassword = currentMetaData().catalogName;
                }
                MimBuf iob = connection.takeDefaultBuffer();
                try {
                    iob.sendLogin(this, currentMetaData().typeCode == 43, identName, identPassword);
                } finally {
                    connection.returnBuffer(iob);
                }
                break;
            }
            case 8: {
                MimBuf iob = connection.takeDefaultBuffer();
                try {
                    // Type code 48 sets the boolean passed to leaveIdent.
                    iob.leaveIdent(this, currentMetaData().typeCode == 48);
                } finally {
                    connection.returnBuffer(iob);
                }
                break;
            }
            case 9:
                connection.commit();
                break;
            case 10:
                connection.rollback();
                break;
            case 11:
                connection.txStarted = true;
                connection.txActive = true;
                break;
            default:
                switch (currentMetaData().typeCode) {
                    case 14:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 86:
                    case 87:
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 103:
                    case 104:
                        break;
                    default:
                        // Other type codes from 1 to 126 take their message text at typeCode + 94.
                        // For example, code 1 uses text 95.
                        if (currentMetaData().typeCode >= 1 && currentMetaData().typeCode <= 126) {
                            throw ErrorFactory.createWithArg(
                                         -22054,
                                         MessageText.getErrorText(currentMetaData().typeCode - 1 + 95));
                        }
                        throw ErrorFactory.createWithArg(
                                     -22054,
                                     new StringBuffer("Type ").append(currentMetaData().typeCode)
                                                              .toString());
                }
                break;
            }
        }
        return false;
    }

    private boolean executeSql(String sql, int flags) throws java.sql.SQLException {
        // toChars may reuse the existing sqlText array; sqlTextLength records how much of it holds
        // this SQL, which getSqlText relies on.
        sqlText = ErrorFactory.toChars(sqlText, sql);
        sqlTextLength = sql.length();
        return executeChars(sqlText, sqlTextLength, flags);
    }

    /**
     * Even a statement that sendQuery accepts is rejected with -22002 when updateTotal is not 0,
     * before processResult acts on it.
     */
    private boolean executeChars(char[] chars, int length, int flags) throws java.sql.SQLException {
        checkOpen();
        clearStatement();
        sendQuery(chars, length, false, flags);
        if (updateTotal != 0) {
            throw ErrorFactory.create(-22002);
        }
        return processResult();
    }

    /**
     * Returns the resultSet field, which stays null unless the current result was of kind 1,
     * because clearStatement does not reset the field.
     */
    public java.sql.ResultSet executeQuery(String sql) throws java.sql.SQLException {
        java.sql.ResultSet r = null;
        synchronized (connection) {
            executeSql(sql, (connection.getExplainLevel() << 6) | 1);
            r = resultSet;
        }
        return r;
    }

    public int executeUpdate(String sql) throws java.sql.SQLException {
        int count = -1;
        try {
            synchronized (connection) {
                executeSql(sql, (connection.getExplainLevel() << 6) | 2);
                count = updateCount;
            }
        } finally {
            releaseStatementId();
        }
        return count;
    }

    public int getMaxFieldSize() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return maxFieldSize;
        }
    }

    public int getMaxRows() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return maxRows;
        }
    }

    /**
     * Closes the current result set and clears the update count, then reports no further results;
     * only the first result of a call is ever exposed.
     */
    public boolean getMoreResults() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            clearStatement();
            return false;
        }
    }

    public int getQueryTimeout() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return queryTimeout;
        }
    }

    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return resultSet;
        }
    }

    public int getUpdateCount() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return updateCount;
        }
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        synchronized (connection) {
            return warnings;
        }
    }

    public void setCursorName(String name) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            // A null name gives a NullPointerException from toUpperCase.
            cursorName = name.toUpperCase();
        }
    }

    public void setEscapeProcessing(boolean enable) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            escapeProcessing = enable;
        }
    }

    public void setMaxFieldSize(int max) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (max < 0) {
                throw ErrorFactory.create(-22032);
            } else {
                maxFieldSize = max;
            }
        }
    }

    public void setMaxRows(int max) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (max < 0) {
                throw ErrorFactory.create(-22033);
            } else {
                maxRows = max;
            }
        }
    }

    public void setQueryTimeout(int seconds) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (seconds < 0) {
                throw ErrorFactory.create(-22034);
            } else {
                queryTimeout = seconds;
            }
        }
    }

    /**
     * -1009 and -1010 count as forward-only here, although createResultSet gives them buffered
     * result sets.
     */
    protected boolean isScrollable() {
        return (resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY
               && resultSetType != -1009
               && resultSetType != -1010);
    }

    protected boolean isUpdatable() {
        return (resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE);
    }

    /**
     * A null sql gives a NullPointerException once it is stored, and batchLength is then not
     * updated.
     */
    public void addBatch(String sql) throws java.sql.SQLException {
        checkOpen();
        if (batch == null) {
            batch = new Vector(50);
        }
        batch.addElement(sql);
        batchLength += sql.length() + 1;
    }

    public void clearBatch() throws java.sql.SQLException {
        checkOpen();
        batch = null;
        batchLength = 0;
    }

    /**
     * Sends the batched strings joined by ';' in packets of up to 10000 statements, each packet as
     * one query, so 25000 strings go out as 10000, 10000 and 5000. The returned array holds one
     * count per string, filled by copyRowIds, and updateCount sums its non-negative entries:
     * counts 3, -2, 1 give 4. An empty batch returns an empty array without contacting the server.
     */
    public int[] executeBatch() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            clearStatement();
            if (batch == null) {
                return new int[0];
            }
            if (reuseStatementId) {
                statementId = 0;
            }
            int packetSize = 10000;
            // Sized from batchLength, which allows for the ';' after every string.
            char[] totalQuery = connection.allocator.allocateChars(batchLength);
            try {
                int s = batch.size();
                int next = 0;
                updateCount = 0;
                int[] r = new int[s];
                int statementCount = 0;
                try {
                    while (next < s) {
                        int charCount = 0;
                        int batchLimit = next + packetSize;
                        // Statements are sent in packets of at most packetSize, separated by ';'
                        for (; next < s && next < batchLimit; next++) {
                            String statement = (String) batch.get(next);
                            statement.getChars(0, statement.length(), totalQuery, charCount);
                            charCount += statement.length();
                            totalQuery[charCount++] = ';';
                        }
                        advanceCompNumber();
                        MimBuf iob = connection.takeDefaultBuffer();
                        IntMap optionMap = iob.getScratchMap();
                        try {
                            iob.ensureSqlCapacity(totalQuery.length);
                            try {
                                IntMap resultMap = iob.sendQuery(this, statementId, false,
                                        isUpdatable(), isScrollable(), false,
                                        maxRows > 0 ? maxRows : -1, maxFieldSize > 0 ? maxFieldSize : -1,
                                        true, escapeProcessing, 2, totalQuery, charCount);
                                this.resultMap = resultMap.duplicate(this.resultMap);
                                metaData = ResultSetMetaData.readResultSetMetaData(this.resultMap);
                                int lastStatement = ResultSetMetaData.copyRowIds(resultMap, r, statementCount);

                                // statementCount carries across packets, so each packet's counts
                                // land after the earlier ones in r.
                                while (statementCount < lastStatement) {
                                     updateCount += Math.max(0, r[statementCount++]);
                                }
                                int messageOffset = resultMap.getInt(8);

                                // A message offset above 0 means the first message code goes to
                                // throwIfError.
                                if (messageOffset > 0) {
                                    int code = resultMap.getInt(1 + messageOffset);
                                    connection.throwIfError(code, this);
                                }
                            } finally {
                                // Set even when the send fails, as in sendQuery.
                                statementId = optionMap.getInt(3);
                            }
                        } finally {
                            connection.returnBuffer(iob);
                        }
                    }
                } catch (java.sql.SQLException bue) {
                    // Any failure is wrapped as a BatchUpdateException with an empty count array,
                    // so counts from packets that already succeeded are not reported.
                    throw ErrorFactory.toBatchUpdateException(bue, null, new int[0]);
                } finally {
                    batch = null;
                }
                return r;
            } finally {
                // The char buffer goes back to the allocator on every path.
                connection.allocator.releaseChars(totalQuery);
            }
        }
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
        checkOpen();
        return connection;
    }

    public int getFetchDirection() throws java.sql.SQLException {
        return fetchDirection;
    }

    public int getResultSetConcurrency() throws java.sql.SQLException {
        return resultSetConcurrency;
    }

    public int getResultSetType() throws java.sql.SQLException {
        return resultSetType;
    }

    public void setFetchDirection(int direction) throws java.sql.SQLException {
        checkOpen();
        if (direction != java.sql.ResultSet.FETCH_FORWARD
                && direction != java.sql.ResultSet.FETCH_REVERSE
                && direction != java.sql.ResultSet.FETCH_UNKNOWN) {
            throw ErrorFactory.createWithArg(-22081, String.valueOf(direction));
        }
        // Only stored and returned; no other code in this class reads it.
        fetchDirection = direction;
    }

    public void setFetchSize(int rows) throws java.sql.SQLException {
        checkOpen();
        if (rows < 0) {
            throw ErrorFactory.create(-22085);
        }
        // 0 is allowed; computeBufferSize then uses its default size.
        fetchSize = rows;

    }

    public int getFetchSize() throws java.sql.SQLException {
        return fetchSize;
    }

    /**
     * With no id held, one is taken from the pool so that it is checkpointed on the server too.
     * Ends with no id and no plan on every path without an exception.
     */
    protected void releaseStatement() throws java.sql.SQLException {
        if (statementId == 0) {
            statementId = connection.beforeActions.pop();
        }
        if (statementId != 0 && !reuseStatementId) {
            connection.removeActions(statementId);
            MimBuf iob = connection.takeDefaultBuffer();
            try {
                iob.sendCheckpoint(statementId);
            } finally {
                connection.returnBuffer(iob);
            }
        }
        statementId = 0;
        plan = null;
    }

    /**
     * Forgets the id without telling the server and closes the result set, ignoring any error from
     * that close.
     */
    void resetWithReason(int reason) {
        statementId = 0;
        try {
            if (resultSet != null) {
                resultSet.closeWithReason(reason);
            }
        } catch (java.sql.SQLException ignore) {
        }
    }

    protected void reset() throws java.sql.SQLException {
        releaseStatement();
    }

    /**
     * Keeps the current result set object when its type still matches resultSetType, so repeated
     * queries reuse it; otherwise builds the class that fits the type, then initializes it with
     * the buffer and the size from computeBufferSize and starts it.
     */
    protected ResultSet createResultSet(MimBuf iob,
                                        PackedColumn holdableRequest) throws java.sql.SQLException {
        int bufSize = computeBufferSize(0);
        if (resultSet != null && resultSet.getType() != resultSetType) {
            resultSet = null;
        }
        if (resultSet == null) {
            switch (resultSetType) {
            case -1010:
                resultSet = new HoldableBufferedResultSet(this);
                break;
            case -1009:
                resultSet = new BufferedResultSet(this);
                break;
            case java.sql.ResultSet.TYPE_FORWARD_ONLY:
                resultSet = new ResultSet(this);
                break;
            case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
            case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
                resultSet = new ScrollResultSet(this);
                break;
            default:
                throw ErrorFactory.create(-22046);
            }
        }
        resultSet.initialize(currentMetaData(), resultSetConcurrency, bufSize, maxRows, iob, holdableRequest);
        resultSet.start();
        return resultSet;
    }

    /**
     * If the connection is closed or disconnected, this statement is closed with reason 310 and
     * -22042 is thrown; otherwise a closed statement gets -22088, with the close reason's text
     * when closeReason is above 0.
     */
    protected void checkOpen() throws java.sql.SQLException {
        if (connection.open && connection.connected) {
            if (!open) {
                throw ErrorFactory.createWithArgs(-22088,
                                    MessageText.getErrorText(stateCode),
                                    (closeReason > 0) ?  "because " + MessageText.getErrorText(closeReason) : "" );
            }
        } else {
            closeWithReason(310);
            throw ErrorFactory.create(-22042);
        }
    }

    /**
     * setNextWarning appends to the end of the chain, so warnings stay in the order they arrive.
     */
    public void addWarning(java.sql.SQLWarning w) {
        if (warnings == null) {
            warnings = w;
        } else {
            warnings.setNextWarning(w);
        }
    }

    /**
     * Any error from closing the old result set is ignored, so a new execution can always go
     * ahead.
     */
    public void clearStatement() throws java.sql.SQLException {
        clearWarnings();
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        updateCount = -1;
    }

    protected void closeAndMark(boolean preemptive) throws java.sql.SQLException {
        releaseStatement();
        // Marks the compilation number odd; isSameCompilation ignores that bit, and the next
        // advanceCompNumber clears it.
        compNumber |= 1;
    }

    /**
     * An open statement that is garbage-collected hands its id to addBeforeAction instead of
     * checkpointing it, and leaves the connection's cursor list.
     */
    protected void finalize() {
        if (open) {
            if (DebugLog.finalizeTrace) {
                DebugLog.println("MIMJDBC Statement " + statementId + " is finalized");
            }
            if (statementId != 0) {
                connection.addBeforeAction(statementId);
            }
            connection.removeCursorStatement(this);
        }
    }

    public void setCancelFlag(boolean flag) {
        cancelled = flag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getTimeout() {
        return queryTimeout;
    }

    /**
     * Sizes the result set's local buffer from the widest row. With fetchSize 0 and a row width of
     * 200 it gives max(4096, max(64000, 200)) = 64000, and maxRows 10 cuts it to 10 * 200 = 2000.
     * With fetchSize 50, maximum width 200 and data width 120 it gives max(4096, max(80 * 50,
     * 200)) = 4096. A positive numberOfRows below fetchSize replaces it, and createResultSet
     * passes 0, so no cap applies there.
     */
    protected int computeBufferSize(int numberOfRows) {
        int size = fetchSize;
        int rowWidth = ColumnList.maximumWidth(currentMetaData().columns);
        int maxLocalBufferSize = Math.max(64000, rowWidth);
        if (size > 0) {
            int extra = ColumnList.maximumWidth(currentMetaData().columns)
                    - ColumnList.dataWidth(currentMetaData().columns);
            if (numberOfRows > 0 && size > numberOfRows) {
                size = numberOfRows;
            }
            maxLocalBufferSize = Math.max(extra * size, rowWidth);
        }
        int bufferSize = Math.max(4096, maxLocalBufferSize);
        if (maxRows > 0) {
            // maxRows * rowWidth is computed in int.
            bufferSize = Math.min(maxRows * rowWidth, bufferSize);
        }
        return bufferSize;
    }

    public int getStatementId() {
        return statementId;
    }

    public void enterProgramIdent(int ident) throws java.sql.SQLException {
        // The ident argument is not used. Entering only clears the flag that blocks close.
        inProgramIdent = false;
    }

    /**
     * On failure the id is dropped and the result set closed with reason 308, and inProgramIdent
     * is left as it was.
     */
    public void leaveProgramIdent(boolean success) throws java.sql.SQLException {
        if (success) {
            inProgramIdent = true;
        } else {
            resetWithReason(308);
        }
    }

    /**
     * Always reports no further results and does not close the current result set, unlike
     * getMoreResults().
     */
    public boolean getMoreResults(int current) throws java.sql.SQLException {
        return false;
    }

    /**
     * Always returns an empty result set with one CHAR(1) column, because the WHERE clause never
     * holds. Every call runs on the same statement, which close closes with this one.
     */
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        if (keysStatement == null)
            keysStatement = connection.createStatement();
        return keysStatement.executeQuery(
                    "select cast(null as char(1)) from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" where 1 = 2"
              );
    }

    /**
     * Only NO_GENERATED_KEYS is accepted; any other value throws -22000.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        if (autoGeneratedKeys != NO_GENERATED_KEYS) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return executeUpdate(sql);
    }

    /**
     * An empty array is accepted and a null one gives a NullPointerException; the same holds for
     * the column-name overloads.
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws java.sql.SQLException {
        if (columnIndexes.length > 0) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return executeUpdate(sql);
    }

    public int executeUpdate(String sql, String[] columnNames) throws java.sql.SQLException {
        if (columnNames.length > 0) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return executeUpdate(sql);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        if (autoGeneratedKeys != NO_GENERATED_KEYS) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException {
        if (columnIndexes.length > 0) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return execute(sql);
    }

    public boolean execute(String sql, String[] columnNames) throws java.sql.SQLException {
        if (columnNames.length > 0) {
            throw ErrorFactory.createWithArg(-22000,
                                          "returning autogenerated keys");
        }
        return execute(sql);
    }

    public int getResultSetHoldability() throws java.sql.SQLException {
        return resultSetHoldability;
    }

    public void setLastSequence(long value) {
        lastSequence = value;
    }

    public long getLastSequenceValue() {
        return lastSequence;
    }

    /**
     * The caller's flags are used unchanged apart from bit 1, and the text is not stored, so
     * getSqlText still returns the last String executed.
     */
    public java.sql.ResultSet executeQuery(char[] sqlChars, int len, int flags)
            throws java.sql.SQLException {
        java.sql.ResultSet r = null;
        synchronized (connection) {
            executeChars(sqlChars, len, flags | 1);
            r = resultSet;
        }
        return r;
    }

    public boolean execute(char[] sqlChars, int len, int flags)
        throws java.sql.SQLException {
        synchronized (connection) {
            return executeChars(sqlChars, len, flags);
        }
    }

    public int executeUpdate(char[] sqlChars, int len, int flags)
            throws java.sql.SQLException {
        int count = -1;
        synchronized (connection) {
            executeChars(sqlChars, len, flags | 2);
            count = updateCount;
        }
        return count;
    }

    /**
     * Available only when the connection reports isExperience or isCompactServer; otherwise -22099
     * names the server version, and -22102 means the current result carries no explain text.
     */
    public String getExplainText() throws java.sql.SQLException {
        checkOpen();
        if (connection.isExperience() || connection.isCompactServer()) {
            if (currentMetaData().extraText != null) {
                return currentMetaData().extraText;
            } else {
                throw ErrorFactory.create(-22102);
            }
        } else {
            throw ErrorFactory.createWithArg(-22099,
                                                    connection.buildVersionString());
        }
    }

    public String getSqlText() throws java.sql.SQLException {
        checkOpen();
        if (sqlText != null) {
            return new String(sqlText, 0, sqlTextLength);
        } else {
            return "";
        }
    }

    public int getLargestResultSet() throws java.sql.SQLException {
        return largestResultSet;
    }

    /**
     * Throws if metaData is null, as after close, or empty; processResult checks the length before
     * calling it.
     */
    ResultSetMetaData currentMetaData() {
        return metaData[metaIndex];
    }

    /**
     * Clears the released mark, then adds 2: 5 becomes 4, then 6.
     */
    private void advanceCompNumber() {
        compNumber &= ~1L;
        compNumber += 2;
    }

    /**
     * 6 and 7 count as the same compilation, 6 and 8 do not.
     */
    public boolean isSameCompilation(long other) {
        return (compNumber & ~1L) == (other & ~1L);
    }

    public long getCompNumber() {
        return compNumber;
    }

    /**
     * This method and the rest of the class's unsupported methods throw -22000 naming the method.
     */
    public void closeOnCompletion() throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Statement.closeOnCompletion");
    }

    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Statement.isCloseOnCompletion");
    }

    /**
     * A statement counts as closed once close or closeWithReason has run.
     */
    public boolean isClosed() throws java.sql.SQLException {
        return !open;
    }

    public void setPoolable(boolean poolable) throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Statement.setPoolable");
    }

    public boolean isPoolable() throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Statement.isPoolable");
    }

    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        throw ErrorFactory.createWithArg(-22000, "Wrapper.isWrapperFor");
    }
}
