/*
 * Opens a JDBC session to a database server over a Transport channel and carries every request and
 * reply of its statements. The constructor negotiates a protocol version by name request,
 * following retries and redirects, then logs in; reincarnate later clones the session for reuse
 * under a listener. Auto-commit, read-only and isolation are kept locally and sent lazily by
 * performBufferedActions just before the next request. Each exchange runs prepareSend,
 * writeRequest, finishSend, readResponse and releaseStatement, while a state field under stateLock
 * tells cancel whether to defer or send. Message buffers come from a ten-slot pool, and server
 * errors are read back through headerBuf.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.DriverManager;
import java.sql.Savepoint;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public final class Connection
    implements WarningReceiver, Cloneable, java.sql.Connection
{

    /**
     * isClosed reports closed when either flag is false: connected follows the channel, while open
     * is cleared by resetState and the constructor's finally block and set again by resetSession.
     */
    boolean connected = false;
    boolean open = true;
    private boolean managed = false;
    private ConnectionListener listener = null;
    private String url = null;
    /**
     * protocol, serverName, portNumber and database identify the server for isSameRM; a redirect
     * during connect overwrites the last three.
     */
    private String protocol = "";
    private String serverName = "";
    private String portNumber = "";
    private String database = "";
    String userName = "";
    private String password = null;
    /**
     * Server byte order from the name reply; every buffer made later by newMimBuf takes it.
     */
    private boolean bigEndian = true;
    public Transport chan;
    private boolean settingsDirty = false;
    /**
     * Last values sent to the server, with -1 meaning nothing sent yet. performBufferedActions
     * compares them with the wanted values and sends only the differences; login fills
     * sentIsolation and sentAutoCommit for servers from 80, whose login carries both.
     */
    int sentAutoCommit = -1;
    private int sentReadOnly = -1;
    private int sentIsolation = -1;
    /**
     * 90 means auto-commit and 88 manual commit, as setAutoCommit and login assign; -1 until one
     * of them runs.
     */
    private int autoCommitMode = -1;
    /**
     * 31 when read-only, 0 otherwise; isReadOnly tests for 31.
     */
    private int readOnlyMode = 0;
    /**
     * Server isolation code, converted by ErrorFactory to and from JDBC levels; connect sets it to
     * 8 for servers below 80.
     */
    private int isolationLevel = 7;
    private int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private java.sql.SQLWarning warnings = null;
    private Object metaData = null;
    /**
     * Negotiated protocol version, the lower of 83 and the server's maximum; thresholds such as
     * 37, 40, 65 and 80 choose message formats below.
     */
    private int serverVersion;
    /**
     * Packed server type and version fields from the name reply, unpacked by getServerType and the
     * version getters.
     */
    private int serverStatus;
    public int userId;
    public MimBuf dbgBuf = null;
    /**
     * Made with 1200 bytes before login, since login errors are read back through it by the error
     * builders.
     */
    private MimBuf headerBuf;
    /**
     * Created after login; carries session options in performBufferedActions, the reset in
     * reincarnate and the drained reply in prepareSend.
     */
    MimBuf mainBuf = null;
    /**
     * Kept apart from the pool so a cancel can be written while a request's buffer is in use;
     * created on the first cancel.
     */
    private MimBuf cancelBuf = null;
    private Statistics clientStats = new Statistics();
    /**
     * Starts at Long.MIN_VALUE and grows by one each time commit or rollback sends an end request.
     */
    long txCounter = Long.MIN_VALUE;
    /**
     * txActive says a transaction may be open; txStarted says startTransaction began one in
     * auto-commit mode. commit and rollback act only when txActive holds and either manual mode or
     * txStarted applies.
     */
    boolean txActive;
    boolean txStarted = false;
    Hashtable statementCache;
    /**
     * Exchange phase: 1 idle, 2 writing, 3 sent and awaiting reply, 4 reply arriving, 5 cancel
     * asked while writing, 6 cancel sent. prepareSend, finishSend, readResponse, releaseStatement
     * and cancel move it.
     */
    private int state = 1;
    /**
     * Lock object for state and activeStatement, so a cancel from another thread sees a consistent
     * phase.
     */
    private Integer stateLock = new Integer(1);
    /**
     * The Session whose exchange is in flight; cancelIfActive cancels only when asked for this
     * one.
     */
    private Session activeStatement = null;
    /**
     * When true, applyFixedDate sets calendars to fixedYear, fixedMonth and fixedDay, which login
     * parses from the date text; fixedMonth is zero-based like Calendar.MONTH.
     */
    private boolean fixedDate = false;
    private int fixedYear = 1990;
    private int fixedMonth = 11;
    private int fixedDay = 24;
    protected SimpleBufferAllocator allocator;
    /**
     * Stream data still to be written; prepareSend writes it out with saveToBuffer before the next
     * request goes out.
     */
    protected NoExceptionStream savedBuffer = null;
    /**
     * Size in bytes of the buffers from takeDefaultBuffer and newBuffer.
     */
    int bufferSize = 64500;
    protected long lastSendTime;
    /**
     * Only the low bit of the value given to setExplain.
     */
    int explainOn;
    protected int explainLevel = 0;
    public static final int EXPLAIN_NONE = 0;
    public static final int EXPLAIN_XML = 1;
    /**
     * Set by readChunk when a read times out, so throwIfError can turn server code -16229 into a
     * timeout error; prepareSend clears it.
     */
    private boolean timedOut = false;
    /**
     * True only during ping, making a timeout that received no bytes throw at once.
     */
    private boolean strictTimeout = false;
    /**
     * Read timeout in milliseconds for requests without their own timeout; 0 means none.
     */
    private int defaultTimeoutMs = 0;
    /**
     * Server counters from the previous getStatistics call, null before the first.
     */
    Statistics serverStats = null;
    private Object metaDataHelper = null;
    Map typeMap;
    /**
     * Type ids and qualified names of user-defined types, filled as struct columns resolve them.
     */
    NameTable typeNameCache = new NameTable(this);
    /**
     * Compatibility level from the "compatibility" property; "sqlite" gives 1.
     */
    private int compatibility = 0;
    ProgramIdentRegistry cursorRegistry = null;
    /**
     * Current holdable cursor id, 0 when none; while nonzero, cursor statements are registered
     * with cursorRegistry.
     */
    int holdableCursorId = 0;
    private String versionString = null;
    /**
     * Queues of handles: runQueuedActions sends a checkpoint for each before-action handle and a
     * setting for each after-action handle.
     */
    IntStack beforeActions = new IntStack(this);
    IntStack afterActions = new IntStack(this);
    IntStack actionCounts = new IntStack(this);
    /**
     * Statement id to WeakReference of a ResultSet, or null when nothing is tracked; commit and
     * rollback invalidate the entries.
     */
    Hashtable openResultSets;
    /**
     * Set by disableTimeouts; makes canPipeline false.
     */
    private boolean cancelDisabled = false;
    private Map callbacks;
    /**
     * Up to ten idle buffers for takeBuffer and returnBuffer, created on first use; resetState
     * drops it.
     */
    private MimBuf bufferPool[] = null;

    /**
     * Two connections match when protocol, server name, port and database are equal; user and
     * session settings are not compared.
     */
    public boolean isSameRM(Connection connection)
    {
        return protocol.equals(connection.protocol) && database.equals(connection.database) && serverName.equals(connection.serverName) && portNumber.equals(connection.portNumber);
    }

    public int getUserId()
    {
        return userId;
    }

    public Statistics getClientStatistics()
    {
        return clientStats;
    }

    /**
     * The first call returns the server's counters as they stand; later calls return the change
     * since the previous call, via Statistics.diff. The finally block stores the new counters even
     * if the diff fails, so the next call measures from this point.
     */
    public synchronized Statistics getStatistics()
        throws java.sql.SQLException
    {
        Statistics newStats = clientStats.fetchServerCounters(this);
        try
        {
            if(serverStats == null)
                return newStats;
            return Statistics.diff(newStats, serverStats);
        }
        finally
        {
            serverStats = newStats;
        }
    }

    public Object[] getPerf(int meas[])
        throws java.sql.SQLException
    {
        // The borrowed buffer goes back to the pool in finally, so a failed fetch does not leave
        // its slot empty.
        MimBuf buf = takeDefaultBuffer();
        try
        {
            return buf.fetchOutputs(meas);
        }
        finally
        {
            returnBuffer(buf);
        }
    }

    /**
     * With an owner set, close hands the connection to the owner instead of disconnecting.
     */
    void setListener(boolean isManaged, ConnectionListener owner)
    {
        managed = isManaged;
        listener = owner;
    }

    /**
     * open must be set first, because setAutoCommit and setReadOnly call checkOpen. Switching
     * auto-commit on also commits a pending transaction, and the statement cache starts empty.
     */
    void resetSession()
        throws java.sql.SQLException
    {
        open = true;
        setAutoCommit(true);
        setReadOnly(false);
        clearWarnings();
        clientStats.recordReincarnation();
        statementCache = new Hashtable();
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the channel and buffers. Each
     * buffer's connection is moved to the clone, then resetState detaches this object, leaving it
     * closed with no channel or pool while the clone keeps both. From version 80 a single reset
     * message restarts the server session; older servers need an end and a fresh login with the
     * stored password. settingsDirty is cleared first so the clone starts with nothing pending.
     */
    synchronized Connection reincarnate()
        throws java.sql.SQLException
    {
        settingsDirty = false;
        Connection connection;
        try
        {
            connection = (Connection)clone();
        }
        catch(CloneNotSupportedException ex)
        {
            throw ErrorFactory.errorWithArg(-22046, "reincarnate(), clone()");
        }
        if(dbgBuf != null)
            dbgBuf.setConnection(connection);
        if(headerBuf != null)
            headerBuf.setConnection(connection);
        if(mainBuf != null)
            mainBuf.setConnection(connection);
        if(cancelBuf != null)
            cancelBuf.setConnection(connection);
        for(int i = 0; i < bufferPool.length; i++)
            if(bufferPool[i] != null)
                bufferPool[i].setConnection(connection);

        resetState();
        if(serverVersion >= 80)
        {
            mainBuf.sendReset();
        } else
        {
            connection.endSession();
            connection.login(password, null, null, 0, "", null, null);
        }
        // The clone is put back to auto-commit on, read-write and no warnings, and its queued
        // actions are dropped.
        connection.resetSession();
        connection.clearActions();
        return connection;
    }

    /**
     * A ticket needs a ticket key, else -22011; both are parsed as decimal ints and the login
     * carries the current ten-minute count from currentTenMinutes. The reply gives the user id in
     * slot 2 and a result code in slot 1.
     */
    void login(String password, String ticket, String ticketKey, int loginFlags, String dateTime, String ident, 
            String identPassword)
        throws java.sql.SQLException
    {
        int ticketNo = -1;
        int ticketKeyNo = 0;
        int timeStamp = 0;
        if(ticket != null)
        {
            if(ticketKey == null)
                throw ErrorFactory.error(-22011);
            ticketNo = Integer.parseInt(ticket);
            ticketKeyNo = Integer.parseInt(ticketKey);
            timeStamp = currentTenMinutes();
        }
        MimBuf mimbuf = takeDefaultBuffer();
        try
        {
            IntMap intmap;
            // Servers below 80 get a plain login; later ones get a combined request that also
            // fixes isolation and auto-commit, recorded as sent so performBufferedActions does not
            // repeat them.
            if(getServerVersion() < 80)
            {
                intmap = mimbuf.buildLoginRequest(ticketNo, ticketKeyNo, timeStamp, 1, loginFlags, userName, password, dateTime != null ? dateTime : "");
            } else
            {
                // newer servers take the session settings along with the login
                autoCommitMode = 90;
                intmap = mimbuf.buildPrepareRequest(ticketNo, ticketKeyNo, timeStamp, 1, isolationLevel, autoCommitMode, loginFlags, dateTime != null ? dateTime : "", userName, password);
                sentIsolation = isolationLevel;
                sentAutoCommit = autoCommitMode;
            }
            userId = intmap.getInt(2);
            // From 65 the code goes through throwIfError; older servers get their error texts via
            // throwServerErrors with state 08004.
            if(getServerVersion() >= 65)
                checkServerError(intmap.getInt(1));
            else
                throwServerErrors(intmap.getInt(1), "08004");
        }
        finally
        {
            returnBuffer(mimbuf);
        }
        // The date text is read as four digits of year, two of month and two of day, and the month
        // is stored zero-based. Text shorter than eight characters, non-numeric parts or a
        // negative value all give -22119; characters after the eighth are not parsed here.
        if(dateTime != null && dateTime.length() > 0)
        {
            String yearText = dateTime.substring(0, 4);
            try
            {
                fixedYear = Integer.parseInt(yearText);
                fixedMonth = Integer.parseInt(dateTime.substring(4, 6)) - 1;
                fixedDay = Integer.parseInt(dateTime.substring(6, 8));
                if(fixedYear < 0 || fixedMonth < 0 || fixedDay < 0)
                    throw ErrorFactory.errorWithArg(-22119, dateTime);
            }
            catch(NumberFormatException ex)
            {
                throw ErrorFactory.errorWithArg(-22119, dateTime);
            }
            catch(StringIndexOutOfBoundsException ex)
            {
                throw ErrorFactory.errorWithArg(-22119, dateTime);
            }
        }
        // With both ident values, an enter statement runs as the last login step, and server error
        // -14006 becomes -22101. createStatement passes its open check here because open is still
        // true when the constructor calls login.
        if(ident != null && identPassword != null)
        {
            java.sql.Statement statement = createStatement();
            try
            {
                // quotes are doubled so the values stay inside their literals
                statement.executeUpdate((new StringBuffer()).append("enter '").append(ident.replace("'", "''")).append("' using '").append(identPassword.replace("'", "''")).append("'").toString());
            }
            catch(java.sql.SQLException sqlexception)
            {
                if(sqlexception.getErrorCode() == -14006)
                    throw ErrorFactory.error(-22101);
                throw sqlexception;
            }
        }
    }

    /**
     * An empty database name is refused with -22091 before any network work. Any SQLException
     * during connect, login or resetSession closes the channel and is rethrown.
     */
    Connection(String url, String protocolName, String hostName, String portText, String databaseName, String user, 
            String passwordText, String ticket, String ticketKey, String dateTime, String ident, String identPassword)
        throws java.sql.SQLException
    {
        if(databaseName.equals(""))
            throw ErrorFactory.errorWithArg(-22091, url);
        this.url = url;
        protocol = protocolName;
        serverName = hostName;
        portNumber = portText;
        database = databaseName;
        userName = ErrorFactory.normalize(user);
        txActive = false;
        allocator = new BufferPool();
        // A 16-character date is sent as is and a 14-character one gets two zeros appended, each
        // with its own login flag value; any other length, empty included, means no fixed date and
        // flags 0.
        if(dateTime == null)
            dateTime = "";
        int loginFlags;
        if(dateTime.length() == 16)
        {
            loginFlags = 797590120;
            fixedDate = true;
        } else
        if(dateTime.length() == 14)
        {
            dateTime = (new StringBuffer()).append(dateTime).append("00").toString();
            loginFlags = 797590129;
            fixedDate = true;
        } else
        {
            loginFlags = 0;
            dateTime = "";
            fixedDate = false;
        }
        try
        {
            try
            {
                boolean firstAttempt = true;
                int attempts;
                // retried when the server asks for a plain request or redirects the connection
                for(attempts = 10; attempts > 0; attempts--)
                {
                    // Uses the serverName, portNumber and database fields, so a redirect below
                    // changes what the next attempt sends.
                    chan = Transport.open(protocolName, serverName, portNumber, database, 0);
                    connected = true;
                    MimBuf mimbuf = takeDefaultBuffer();
                    try
                    {
                        IntMap intmap;
                        try
                        {
                            intmap = mimbuf.buildNameRequest(1, database, firstAttempt);
                        }
                        catch(Throwable throwable)
                        {
                            throw ErrorFactory.connectError(-22019, database, serverName, portNumber, throwable);
                        }
                        // Slot 2 of the name reply must be -32; slots 4 and 5 give the server's
                        // lowest and highest protocol.
                        intmap.getInt(2);
                        intmap.getInt(3);
                        if(intmap.getInt(2) != -32)
                            throw ErrorFactory.error(-22007);
                        int maxProtocol = intmap.getInt(5);
                        int minProtocol = intmap.getInt(4);
                        // This client speaks 35 to 83. With no overlap, a server whose minimum is
                        // below 35 gets -22008, otherwise -22079: a server of 20..30 gives -22008,
                        // one of 90..95 gives -22079. With overlap the highest common version is
                        // used, so a server of 40..90 runs at 83.
                        if(35 > maxProtocol || 83 < minProtocol)
                        {
                            String range = (new StringBuffer()).append("(35..83) vs (").append(minProtocol).append("..").append(maxProtocol).append(")").toString();
                            String args[] = {
                                "version 3.42", database, serverName, portNumber, range
                            };
                            if(35 > minProtocol)
                                throw ErrorFactory.errorWithArgs(-22008, args);
                            throw ErrorFactory.errorWithArgs(-22079, args);
                        }
                        serverVersion = Math.min(83, maxProtocol);
                        int status = intmap.getInt(3);
                        // On the first attempt these statuses close the channel and retry once
                        // with firstAttempt false; attempts++ keeps that retry from using up a
                        // count.
                        if(firstAttempt && (status == -18500 || status == -18501 || status == -21191 || status == -18901))
                        {
                            firstAttempt = false;
                            closeChannel(false);
                            attempts++;
                            continue;
                        }
                        if(status == -18513)
                        {
                            // redirected to another server
                            intmap.seekRow(11);
                            // Each empty field keeps the current value, and only tcp is accepted
                            // as a new protocol, else -22009. The loop then reconnects with the
                            // new values; each redirect uses up one attempt, so ten redirects end
                            // in -22010.
                            String redirectDatabase = intmap.readNulltermStr();
                            if(redirectDatabase.length() > 0)
                                database = redirectDatabase;
                            String redirectHost = intmap.readNulltermStr();
                            if(redirectHost.length() > 0)
                                serverName = redirectHost;
                            String redirectPort = intmap.readNulltermStr();
                            if(redirectPort.length() > 0)
                                portNumber = redirectPort;
                            String redirectProtocol = intmap.readNulltermStr();
                            if(redirectProtocol.length() > 0 && !redirectProtocol.toLowerCase().equals("tcp"))
                                throw ErrorFactory.errorWithArg(-22009, redirectProtocol);
                            closeChannel(false);
                            continue;
                        }
                        // Any other negative status fails the connect; -18901, when it arrives
                        // after the retry, names the server too.
                        if(status < 0)
                        {
                            if(status == -18901)
                                throw ErrorFactory.errorWithTwoArgs(status, database, serverName);
                            throw ErrorFactory.errorWithArg(status, database);
                        }
                        // Slot 7 gives byte order and slot 6 the packed status; setBigEndian
                        // switches the buffer in hand, which then goes back to the pool.
                        bigEndian = intmap.getInt(7) > 0;
                        serverStatus = intmap.getInt(6);
                        if(serverVersion < 80)
                            isolationLevel = 8;
                        mimbuf.setBigEndian(bigEndian);
                    }
                    finally
                    {
                        returnBuffer(mimbuf);
                    }
                    break;
                }
                if(attempts == 0)
                    throw ErrorFactory.error(-22010);
                // headerBuf must exist before login, because login failures are described by
                // reading error entries through it.
                headerBuf = newMimBuf(1200);
                login(ErrorFactory.normalize(passwordText), ticket, ticketKey, loginFlags, dateTime, ident, identPassword);
                mainBuf = newMimBuf(256);
            }
            finally
            {
                // open is cleared here and set again by resetSession, so a failure before that
                // point leaves the object closed.
                open = false;
            }
            resetSession();
        }
        catch(java.sql.SQLException sqlexception)
        {
            closeChannel(true);
            throw sqlexception;
        }
    }

    Connection(String protocolName, String hostName, String portText, String databaseName, String user, String passwordText, 
            int flags, String dateTime, String ident, String identPassword)
        throws java.sql.SQLException
    {
        this(null, protocolName, hostName, portText, databaseName, user, passwordText, null, null, dateTime, ident, identPassword);
        // Stored for the re-login that reincarnate does with servers older than 80.
        password = passwordText;
    }

    /**
     * Sends the end request through a pooled buffer; the channel itself stays open.
     */
    void endSession()
        throws java.sql.SQLException
    {
        MimBuf mimbuf = takeDefaultBuffer();
        try
        {
            mimbuf.sendEnd();
        }
        finally
        {
            returnBuffer(mimbuf);
        }
    }

    /**
     * Created on first use and kept afterwards; the method is synchronized so two threads get the
     * same helper.
     */
    synchronized StringTable getMetaDataHelper()
        throws java.sql.SQLException
    {
        if(metaDataHelper == null)
            metaDataHelper = new StringTable(this);
        return (StringTable)metaDataHelper;
    }

    /**
     * Micro and Auto server types are excluded; for them no session options are sent and
     * throwIfError fetches no error details.
     */
    boolean isReady()
    {
        return !isMicro() && !isAuto();
    }

    /**
     * Detaches this object from the channel and its cached objects without closing the channel,
     * which lets reincarnate hand the channel to the clone.
     */
    private void resetState()
    {
        open = false;
        chan = null;
        connected = false;
        metaData = null;
        holdableCursorId = 0;
        warnings = null;
        statementCache = null;
        activeStatement = null;
        clearActions();
        bufferPool = null;
    }

    synchronized void disconnect()
        throws java.sql.SQLException
    {
        // An end request goes to the server before the channel is closed, unless the link is
        // already gone; if it fails, the channel is still closed and the state reset. Statistics
        // are logged only when DriverManager has a log writer.
        try
        {
            if(connected)
                endSession();
        }
        finally
        {
            closeChannel(true);
            if(DriverManager.getLogWriter() != null)
                DriverManager.println(clientStats.toString());
            resetState();
        }
    }

    public synchronized void clearWarnings()
        throws java.sql.SQLException
    {
        warnings = null;
    }

    /**
     * Does nothing on a closed connection. With a listener, the listener is told instead and the
     * channel stays open.
     */
    public synchronized void close()
        throws java.sql.SQLException
    {
        if(open)
            if(listener == null)
                disconnect();
            else
                listener.connectionClosed();
    }

    /**
     * Sends only when a transaction may be open, in manual mode or after startTransaction;
     * otherwise commit does nothing. Tracked result sets are invalidated first, end request 0
     * commits (rollback sends 1), and txStarted is cleared so getAutoCommit reports true again in
     * auto mode.
     */
    public synchronized void commit()
        throws java.sql.SQLException
    {
        checkOpen();
        if(txActive && (autoCommitMode == 88 || txStarted))
        {
            if(openResultSets != null)
                closeOpenResultSets();
            MimBuf mimbuf = takeDefaultBuffer();
            try
            {
                mimbuf.endTransaction(0);
            }
            finally
            {
                returnBuffer(mimbuf);
            }
            txCounter++;
            txStarted = false;
        }
    }

    /**
     * Forward-only, read-only results with the connection's current holdability.
     */
    public java.sql.Statement createStatement()
        throws java.sql.SQLException
    {
        checkOpen();
        return new Statement(this, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }

    /**
     * True only in mode 90 while no transaction begun by startTransaction runs: after
     * startTransaction in auto mode this gives false until commit or rollback.
     */
    public synchronized boolean getAutoCommit()
        throws java.sql.SQLException
    {
        checkOpen();
        return autoCommitMode == 90 && (!txActive || !txStarted);
    }

    /**
     * Catalogs are not used; null is returned once the connection is open.
     */
    public String getCatalog()
        throws java.sql.SQLException
    {
        checkOpen();
        return null;
    }

    /**
     * Made once and cached; resetState clears it.
     */
    public synchronized java.sql.DatabaseMetaData getMetaData()
        throws java.sql.SQLException
    {
        checkOpen();
        if(metaData == null)
            metaData = new DatabaseMetaData(this);
        return (java.sql.DatabaseMetaData)metaData;
    }

    public synchronized int getTransactionIsolation()
        throws java.sql.SQLException
    {
        checkOpen();
        return ErrorFactory.toJdbcIsolation(isolationLevel);
    }

    public synchronized java.sql.SQLWarning getWarnings()
        throws java.sql.SQLException
    {
        return warnings;
    }

    public synchronized boolean isClosed()
        throws java.sql.SQLException
    {
        return !open || !connected;
    }

    public synchronized boolean isReadOnly()
        throws java.sql.SQLException
    {
        checkOpen();
        return readOnlyMode == 31;
    }

    public synchronized String nativeSQL(String sql)
        throws java.sql.SQLException
    {
        checkOpen();
        String result = "";
        // Byte estimates per character: 1 before version 65, up to 3 from version 65. The estimate
        // is rounded up to whole 4-byte words after 4 header words. 10 characters take 4 + 3 = 7
        // words before 65 and 4 + 8 = 12 from 65. An empty string still takes 5 words. The buffer
        // holds at least resultSize bytes, 6 a character, and grows fourfold on each -12301.
        int resultSize = sql.length() * 2 * 3;
        do
        {
            boolean done = true;
            // At least bufferSize bytes are taken, so short statements reuse the default pooled
            // buffer.
            MimBuf mimbuf = takeBuffer(Math.max(bufferSize, resultSize));
            try
            {
                IntMap intmap = mimbuf.newRequest();
                if(getServerVersion() < 65)
                {
                    intmap.initBlock(4 + (sql.length() - 1) / 4 + 1, 4);
                    intmap.setInt(4, sql.length());
                    intmap.seekRow(5);
                    intmap.writeString(sql);
                } else
                {
                    intmap.initBlock(4 + (sql.length() * 3 - 1) / 4 + 1, 4);
                    intmap.setInt(4, sql.length());
                    intmap.seekRow(5);
                    intmap.writeNcharString(sql);
                }
                try
                {
                    IntMap reply;
                    if(getServerVersion() < 65)
                        reply = mimbuf.fetchInfo(27);
                    else
                        reply = mimbuf.fetchInfo(30);
                    reply.seekRow(5);
                    // Reply slot 4 holds the result length in characters and the text starts at
                    // row 5, laid out like the request.
                    result = reply.readStrLatin1orNcharChars(reply.getInt(4));
                }
                catch(java.sql.SQLException sqlexception)
                {
                    done = false;
                    // Error -12301 sends the request again in a larger buffer. Any other error
                    // propagates.
                    if(sqlexception.getErrorCode() != -12301)
                        throw sqlexception;
                    resultSize *= 4;
                }
            }
            finally
            {
                returnBuffer(mimbuf);
            }
            // A retry leaves done false and loops with the quadrupled size; any other outcome
            // breaks out.
            if(done)
                break;
        } while(true);
        return result;
    }

    public synchronized java.sql.CallableStatement prepareCall(String sql)
        throws java.sql.SQLException
    {
        checkOpen();
        char ac[] = sql.toCharArray();
        // The explain level is carried in option bits 6 and up.
        return new CallableStatement(this, ac, ac.length, getExplainLevel() << 6, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public synchronized java.sql.PreparedStatement prepareStatement(String sql)
        throws java.sql.SQLException
    {
        checkOpen();
        char ac[] = sql.toCharArray();
        return new PreparedStatement(this, ac, ac.length, getExplainLevel() << 6, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }

    /**
     * Mirrors commit with end request 1 under the same condition; without an open transaction it
     * does nothing.
     */
    public synchronized void rollback()
        throws java.sql.SQLException
    {
        checkOpen();
        if(txActive && (autoCommitMode == 88 || txStarted))
        {
            if(openResultSets != null)
                closeOpenResultSets();
            MimBuf mimbuf = takeDefaultBuffer();
            try
            {
                mimbuf.endTransaction(1);
            }
            finally
            {
                returnBuffer(mimbuf);
            }
            txCounter++;
            txStarted = false;
        }
    }

    /**
     * Commits in both directions, even when the mode does not change; the new mode is only marked
     * dirty and reaches the server with the next request. Example: from auto mode,
     * setAutoCommit(false) commits, sets 88 and sets settingsDirty.
     */
    public synchronized void setAutoCommit(boolean flag)
        throws java.sql.SQLException
    {
        checkOpen();
        if(flag)
        {
            commit();
            if(autoCommitMode != 90)
                setAutoCommitMode(90);
        } else
        {
            commit();
            if(autoCommitMode != 88)
                setAutoCommitMode(88);
        }
    }

    /**
     * Callers must pass 90 or 88 and a mode different from the current one, as the asserts state.
     */
    private void setAutoCommitMode(int mode)
    {
        assert mode == 90 || mode == 88;
        assert autoCommitMode != mode;
        autoCommitMode = mode;
        settingsDirty = true;
    }

    /**
     * Catalogs are not used, so only the open check runs.
     */
    public synchronized void setCatalog(String catalog)
        throws java.sql.SQLException
    {
        checkOpen();
    }

    /**
     * Marks the setting dirty even when it does not change; performBufferedActions still sends
     * nothing if the value equals the one last sent.
     */
    public synchronized void setReadOnly(boolean flag)
        throws java.sql.SQLException
    {
        checkOpen();
        readOnlyMode = flag ? 31 : 0;
        settingsDirty = true;
    }

    /**
     * ErrorFactory maps the JDBC level to a server code, which goes out with the next request.
     */
    public synchronized void setTransactionIsolation(int level)
        throws java.sql.SQLException
    {
        checkOpen();
        isolationLevel = ErrorFactory.toSelnerioIsolation(level);
        settingsDirty = true;
    }

    /**
     * Appends to the end of the chain through setNextWarning; getWarnings returns the head.
     */
    public void addWarning(java.sql.SQLWarning sqlwarning)
    {
        if(warnings == null)
            warnings = sqlwarning;
        else
            warnings.setNextWarning(sqlwarning);
    }

    /**
     * Unpooled buffer of the given size in the current byte order.
     */
    public MimBuf newMimBuf(int size)
    {
        return new MimBuf(this, size, bigEndian);
    }

    void executeRequest(MimBuf mimbuf, Session request, int length, int requestType)
        throws java.sql.SQLException
    {
        executeRequestStream(mimbuf, request, length, null, 0, requestType);
    }

    /**
     * Requires an open connection. After the reply, a request of type -32 that received fewer than
     * 20 bytes reads once more for the rest: with 12 bytes in, up to 8 more are asked for. The
     * phase returns to idle before statistics record the bytes sent and received.
     */
    void executeRequestStream(MimBuf mimbuf, Session request, int length, InputStream stream, int streamLength, int requestType)
        throws java.sql.SQLException
    {
        checkOpen();
        prepareSend(request);
        IntMap intmap = mimbuf.getSharedMap();
        writeRequest(request, intmap, length, stream, streamLength, requestType);
        finishSend(request);
        int received = readResponse(request, intmap, 0);
        if(requestType == -32 && received < 20)
            received += readChunk(request, intmap.getPayload(), received, 20 - received);
        releaseStatement(request);
        clientStats.recordTransfer(length + streamLength, received);
    }

    /**
     * Unlike executeRequestStream this skips checkOpen and leaves the phase as the reply set it;
     * endStatement returns it to idle. Only up to maxReceive bytes of the reply are read when it
     * is positive.
     */
    void executeLobRequest(MimBuf mimbuf, Session request, int length, int maxReceive, int requestType)
        throws java.sql.SQLException
    {
        IntMap intmap = mimbuf.getSharedMap();
        prepareSend(request);
        writeRequest(request, intmap, length, null, 0, requestType);
        finishSend(request);
        int received = readResponse(request, intmap, maxReceive);
        clientStats.recordTransfer(length, received);
    }

    void endStatement(Session request)
        throws java.sql.SQLException
    {
        releaseStatement(request);
    }

    /**
     * Writes pending stream data, drains an unfinished reply, sends buffered settings and actions,
     * then marks the exchange as writing, so those settings and checkpoints reach the server ahead
     * of the new request.
     */
    private void prepareSend(Session request)
        throws java.sql.SQLException
    {
        synchronized(stateLock)
        {
            if(savedBuffer != null)
            {
                savedBuffer.saveToBuffer();
                savedBuffer = null;
            }
            // drain a reply that is still pending
            if(state != 1)
            {
                readResponse(request, mainBuf.getSharedMap(), 0);
                releaseStatement(request);
            }
            performBufferedActions();
            activeStatement = request;
            state = 2;
            timedOut = false;
        }
    }

    /**
     * On flush failure the channel is closed and any listener is told before rethrowing. If cancel
     * arrived while writing (phase 5), the phase becomes 3 first so that cancel now sends the
     * cancel message.
     */
    private void finishSend(Session request)
        throws java.sql.SQLException
    {
        synchronized(stateLock)
        {
            try
            {
                chan.flush();
            }
            catch(java.sql.SQLException sqlexception)
            {
                closeChannel(true);
                if(listener != null)
                    listener.connectionErrorOccurred(sqlexception);
                throw sqlexception;
            }
            if(state == 5)
            {
                state = 3;
                cancelIfActive(request);
            } else
            {
                state = 3;
            }
        }
    }

    /**
     * Slot 1 of the header holds the total length as returned by chan.alignTo, and slot 2 the
     * request type.
     */
    private void writeRequest(Session request, IntMap intmap, int length, InputStream stream, int streamLength, int requestType)
        throws java.sql.SQLException
    {
        intmap.setInt(1, chan.alignTo(length + streamLength));
        intmap.setInt(2, requestType);
        writeBytes(request, intmap.getPayload(), 0, length, stream, streamLength);
    }

    /**
     * Records the send time, writes the buffer and, when streamLength is positive, the stream
     * after it. A write failure closes the channel and tells any listener.
     */
    private void writeBytes(Session request, byte buffer[], int offset, int length, InputStream stream, int streamLength)
        throws java.sql.SQLException
    {
        try
        {
            lastSendTime = System.currentTimeMillis();
            if(streamLength > 0)
                chan.writeStream(buffer, offset, length, stream, streamLength);
            else
                chan.write(buffer, offset, length);
        }
        catch(java.sql.SQLException sqlexception)
        {
            closeChannel(true);
            if(listener != null)
                listener.connectionErrorOccurred(sqlexception);
            throw sqlexception;
        }
    }

    /**
     * prepareSend writes this data out before the next request.
     */
    void setCurrentStream(NoExceptionStream pendingdata)
        throws java.sql.SQLException
    {
        savedBuffer = pendingdata;
    }

    /**
     * The per-request timeout is in seconds and becomes milliseconds; 0 falls back to
     * defaultTimeoutMs. It covers only the wait for the first chunk and is cleared once that
     * arrives, when the phase also becomes 4. Reading stops once packetLength bytes are in, or
     * maxReceive bytes when that is positive.
     */
    private int readResponse(Session request, IntMap intmap, int maxReceive)
        throws java.sql.SQLException
    {
        int packetLength = 4;
        int received = 0;
        byte payload[] = intmap.getPayload();
        int bufferLength = payload.length;
        int limit = bufferLength;
        int timeout = 0;
        boolean firstChunk = true;
        boolean lengthChecked = false;
        if(request != null)
            timeout = request.getTimeout() * 1000;
        if(timeout == 0)
            timeout = defaultTimeoutMs;
        if(timeout > 0)
            setChannelTimeout(timeout);
        if(maxReceive > 0)
            limit = Math.min(limit, maxReceive);
        chan.alignTo(0);
        while(received < packetLength && (received < maxReceive || maxReceive == 0)) 
        {
            // packetLength starts at 4 so the loop reads at least the length word. Example with
            // maxReceive 0 and a 64500-byte buffer: chunks are read until the length word, say
            // 200, is in, and then until 200 bytes have arrived.
            int count = readChunk(request, payload, received, maxReceive == 0 ? limit - received : maxReceive - received);
            if(firstChunk)
            {
                synchronized(stateLock)
                {
                    state = 4;
                }
                if(timeout != 0)
                    setChannelTimeout(0);
                firstChunk = false;
            }
            if(count < 0)
                throw ErrorFactory.error(-22015);
            received += count;
            // the packet length is known once the first word has arrived
            if(!lengthChecked && received >= 4)
            {
                packetLength = intmap.getInt(1);
                // A packet longer than the buffer, or a maxReceive above it, is reported as -22046
                // with the sizes.
                if(maxReceive == 0 && packetLength > bufferLength || maxReceive > 0 && maxReceive > bufferLength)
                    throw ErrorFactory.errorWithArg(-22046, (new StringBuffer()).append("Connection.readFromServer (packLen=").append(packetLength).append(", curLen=").append(received).append(", bufLen=").append(bufferLength).append(", maxReceive=").append(maxReceive).append(")").toString());
                lengthChecked = true;
            }
        }
        return chan.endPacket(payload, 0, maxReceive == 0 ? packetLength : maxReceive, packetLength);
    }

    /**
     * A read timeout cancels the request if it is the one in flight, clears the channel timeout
     * and sets timedOut. Under strictTimeout with nothing received it throws a timeout error;
     * otherwise the partial count, possibly 0, is returned and the caller keeps reading. Errors
     * with codes from -21999 to -21000 close the channel before rethrowing.
     */
    int readChunk(Session request, byte buffer[], int offset, int length)
        throws java.sql.SQLException
    {
        int count;
        try
        {
            count = chan.read(buffer, offset, length);
        }
        catch(InterruptedIOException e)
        {
            if(request != null)
                cancelIfActive(request);
            setChannelTimeout(0);
            timedOut = true;
            if(strictTimeout && e.bytesTransferred == 0)
                throw ErrorFactory.timeoutError();
            count = e.bytesTransferred;
        }
        catch(java.sql.SQLException sqlexception)
        {
            if(sqlexception.getErrorCode() >= -21999 && sqlexception.getErrorCode() <= -21000)
                closeChannel(true);
            throw sqlexception;
        }
        return count;
    }

    /**
     * Clears the channel timeout when a request is given and sets the phase back to idle.
     */
    private void releaseStatement(Session request)
        throws java.sql.SQLException
    {
        if(request != null)
            setChannelTimeout(0);
        synchronized(stateLock)
        {
            state = 1;
            activeStatement = request;
        }
    }

    /**
     * Skips length bytes with at most 999 chan.skip calls. Skipped bytes are counted in statistics
     * before the check, and -22046 follows only when the calls ran out with bytes left. Any
     * SQLException closes the channel.
     */
    void skipServerBytes(Session request, long length)
        throws java.sql.SQLException
    {
        long remaining = length;
        int skipped = 0;
        int tries = 1000;
        try
        {
            while(remaining > 0L && --tries > 0) 
            {
                int count = (int)chan.skip(remaining);
                skipped += count;
                remaining -= count;
            }
            clientStats.recordTransfer(skipped, 0);
            if(tries <= 0)
                throw ErrorFactory.errorWithArg(-22046, "skpSrv");
        }
        catch(java.sql.SQLException sqlexception)
        {
            closeChannel(true);
            throw sqlexception;
        }
    }

    private void setChannelTimeout(int timeout)
        throws java.sql.SQLException
    {
        chan.setTimeout(timeout);
    }

    public void performBufferedActions()
        throws java.sql.SQLException
    {
        // Only changed values are sent, and -1 marks an unchanged one. On the server types
        // isReady excludes, nothing is sent, yet the dirty flag is still cleared.
        if(settingsDirty && isReady() && (isolationLevel != sentIsolation || readOnlyMode != sentReadOnly || autoCommitMode != sentAutoCommit))
        {
            // Example: with only isolation changed, the call sends the new isolation and -1 for
            // read-only, auto-commit and the fourth value.
            settingsDirty = false;
            mainBuf.setSessionOptions(isolationLevel != sentIsolation ? isolationLevel : -1, readOnlyMode != sentReadOnly ? readOnlyMode : -1, autoCommitMode != sentAutoCommit ? autoCommitMode : -1, -1);
            sentIsolation = isolationLevel;
            sentReadOnly = readOnlyMode;
            sentAutoCommit = autoCommitMode;
        }
        settingsDirty = false;
        runQueuedActions();
    }

    String getUrl()
    {
        return url;
    }

    /**
     * strictTimeout is set for the duration so a timeout without reply bytes fails instead of
     * returning a short count; finally restores it.
     */
    void ping(int handle, int mode)
        throws java.sql.SQLException
    {
        strictTimeout = true;
        MimBuf mimbuf = takeDefaultBuffer();
        try
        {
            mimbuf.sendPing(handle, mode);
        }
        finally
        {
            returnBuffer(mimbuf);
            strictTimeout = false;
        }
    }

    /**
     * No request is passed, so positive warning codes are dropped rather than attached.
     */
    void checkServerError(int code)
        throws java.sql.SQLException
    {
        throwIfError(code, null);
    }

    /**
     * Layout for servers below 65: count entries of entrySize words from word start, each with the
     * code, then offset and length of the message, then offset and length of the SQL state, read
     * relative to word base. Code 90 becomes -14006, and codes whose top two bits are 1 and 0
     * become -14043. Positive codes become warnings on the request, 91 with state 01000; all
     * others join the returned chain, which is null when there are none.
     */
    java.sql.SQLException buildServerErrors(int code, Session request)
        throws java.sql.SQLException
    {
        java.sql.SQLException sqlexception = null;
        IntMap intmap = headerBuf.fetchErrorEntries();
        int base = intmap.getInt(2);
        int count = intmap.getInt(6);
        int entrySize = intmap.getInt(7);
        int start = intmap.getInt(8);
        for(int k1 = 0; k1 < count; k1++)
        {
            int errorCode = intmap.getInt(start + entrySize * k1);
            int position = -1;
            int extra = -1;
            if(getServerVersion() >= 65)
                position = intmap.getInt(start + 46 + entrySize * k1);
            if(errorCode == 90)
                errorCode = -14006;
            if(errorCode >>> 30 == 2)
                errorCode = -14043;
            intmap.setIntPos(base, intmap.getInt(start + 1 + entrySize * k1));
            String message = intmap.readStr(intmap.getInt(start + 2 + entrySize * k1));
            intmap.setIntPos(base, intmap.getInt(start + 3 + entrySize * k1));
            String sqlState = intmap.readStr(intmap.getInt(start + 4 + entrySize * k1));
            if(errorCode > 0)
            {
                if(errorCode == 91)
                    sqlState = "01000";
                if(request != null)
                    request.addWarning(new SQLWarning(message, sqlState, errorCode, position, extra));
            } else
            {
                // -14006 with state 28000 is reported with state 08004.
                if(errorCode == -14006 && sqlState.equals("28000"))
                    sqlState = "08004";
                java.sql.SQLException next = new SQLException(message, sqlState, errorCode, position, extra);
                if(sqlexception != null)
                    sqlexception.setNextException(next);
                else
                    sqlexception = next;
            }
        }

        return sqlexception;
    }

    /**
     * Same split as buildServerErrors: code 90 becomes -14006, positive codes become warnings on
     * the request (dropped without one), and zero or negative codes are appended to the chain.
     * Returns the chain head, which is the new exception when the chain was empty.
     */
    java.sql.SQLException appendError(java.sql.SQLException sqlexception, Session request, String message, String sqlState, int code, int position, int extra)
    {
        if(code == 90)
            code = -14006;
        if(code > 0)
        {
            if(request != null)
                request.addWarning(new SQLWarning(message, sqlState, code, position, extra));
        } else
        {
            java.sql.SQLException next = new SQLException(message, sqlState, code, position, extra);
            if(sqlexception != null)
                sqlexception.setNextException(next);
            else
                sqlexception = next;
        }
        return sqlexception;
    }

    /**
     * Format from 65 on: tagged items up to word end, each tag followed by two words. Tag 33 opens
     * an error with its code; 38 and 36 give offset and length of state and message text read
     * after end, three bytes per character; 39 and 42 give position and extra; unknown tags are
     * skipped. Example: tags 33, 38, 36, 33, 36 yield two errors, the first flushed when the
     * second 33 appears and the last after the loop.
     */
    java.sql.SQLException buildErrorChain(int code, Session request)
        throws java.sql.SQLException
    {
        IntMap intmap = headerBuf.fetchErrorChain();
        int pos = 4;
        int end = intmap.getInt(2);
        int entries = 0;
        java.sql.SQLException sqlexception = null;
        int errorCode = code;
        String sqlState = "";
        String message = "";
        int position = -1;
        int extra = -1;
        // tagged items; tag 33 starts a new error entry
        while(pos < end) 
        {
            int tag = intmap.getInt(pos++);
            if(tag == 33)
            {
                if(entries != 0)
                {
                    sqlexception = appendError(sqlexception, request, message, sqlState, errorCode, position, extra);
                    position = -1;
                    extra = -1;
                    sqlState = "";
                    message = "";
                }
                entries++;
                errorCode = intmap.getInt(pos++);
                pos++;
            } else
            if(tag == 38)
            {
                int offset = intmap.getInt(pos++);
                int length = intmap.getInt(pos++);
                intmap.setIntPos(end, offset + 4);
                sqlState = intmap.readNCHARStr(length * 3);
            } else
            if(tag == 36)
            {
                int offset = intmap.getInt(pos++);
                int length = intmap.getInt(pos++);
                intmap.setIntPos(end, offset + 4);
                message = intmap.readNCHARStr(length * 3);
            } else
            if(tag == 39)
            {
                position = intmap.getInt(pos++);
                pos++;
            } else
            if(tag == 42)
            {
                extra = intmap.getInt(pos++);
                pos++;
            } else
            {
                pos += 2;
            }
        }
        // The last entry is flushed here; with no tag 33 at all, the code passed in is used with
        // empty texts.
        return appendError(sqlexception, request, message, sqlState, errorCode, position, extra);
    }

    /**
     * Codes 0 and 1 mean success, and -16229 after a read timeout becomes a timeout error.
     * Otherwise details are read unless the server is Micro or Auto. Only negative codes and 90
     * throw; a failed detail read is then chained after the main error, and with no details a
     * generic HY000 error carrying the code is thrown. A positive code just leaves any warnings on
     * the request.
     */
    void throwIfError(int code, Session request)
        throws java.sql.SQLException
    {
        if(code < 0 || code > 1)
        {
            if(code == -16229 && timedOut)
                throw ErrorFactory.timeoutError();
            java.sql.SQLException sqlexception = null;
            SQLException retrievalError = null;
            try
            {
                if(!isMicro() && !isAuto())
                {
                    if(getServerVersion() < 65)
                        sqlexception = buildServerErrors(code, request);
                    else
                        sqlexception = buildErrorChain(code, request);
                }
            }
            catch(java.sql.SQLException retrievalException)
            {
                retrievalError = new SQLException((new StringBuffer()).append("Error ").append(retrievalException.getErrorCode()).append(" while retrieving error description for ").append(code).toString(), "HY000", retrievalException.getErrorCode(), -1, -1);
            }
            if(code < 0 || code == 90)
            {
                if(sqlexception == null)
                    sqlexception = new SQLException((new StringBuffer()).append("Error ").append(code).toString(), "HY000", code, -1, -1);
                if(retrievalError != null)
                    sqlexception.setNextException(retrievalError);
                throw sqlexception;
            }
        }
    }

    /**
     * A second call does nothing, because connected is cleared after the close.
     */
    private void closeChannel(boolean flag)
    {
        if(connected)
        {
            chan.close();
            connected = false;
        }
    }

    /**
     * Minutes since the epoch, less a fixed constant, divided by ten and truncated.
     */
    private int currentTenMinutes()
    {
        return ((int)(new Date().getTime() / 60000L) - 15171560) / 10;
    }

    /**
     * Fails with -22042 when isClosed is true.
     */
    void checkOpen()
        throws java.sql.SQLException
    {
        if(isClosed())
            throw ErrorFactory.error(-22042);
    }

    protected String getUserName()
        throws java.sql.SQLException
    {
        return userName;
    }

    int getServerVersion()
    {
        return serverVersion;
    }

    /**
     * Logs only when the connection is still open and finalize tracing is on, then closes the
     * channel, ignoring any exception.
     */
    protected void finalize()
        throws java.sql.SQLException
    {
        if(open && DebugLog.finalizeTrace)
            DebugLog.println((new StringBuffer()).append("MIMJDBC Connection ").append(userId).append(" is finalized").toString());
        try
        {
            closeChannel(true);
        }
        catch(Exception ex) { }
    }

    /**
     * In phase 3 the request is fully sent, so an 8-byte cancel message (length 8, type -184) goes
     * out on cancelBuf and the phase becomes 6; an async channel sends nothing. In phase 2 the
     * cancel is deferred as phase 5, which finishSend acts on after flushing. Other phases do
     * nothing. A write or flush failure closes the channel.
     */
    public void cancel()
        throws java.sql.SQLException
    {
        if(state == 3)
        {
            if(chan.isAsync())
                return;
            if(cancelBuf == null)
                cancelBuf = newMimBuf(1000);
            IntMap intmap = cancelBuf.getSharedMap();
            intmap.setInt(1, 8);
            intmap.setInt(2, -184);
            try
            {
                chan.write(intmap.getPayload(), 0, 8);
                clientStats.recordTransfer(0, 8);
                chan.flush();
            }
            catch(java.sql.SQLException sqlexception)
            {
                closeChannel(true);
                throw sqlexception;
            }
            state = 6;
        } else
        if(state == 2)
            state = 5;
    }

    /**
     * Cancels only if request is the statement in flight, under stateLock, which the send and
     * receive steps also hold when they move the phase.
     */
    protected void cancelIfActive(Session request)
        throws java.sql.SQLException
    {
        synchronized(stateLock)
        {
            if(activeStatement != null && activeStatement.equals(request))
                cancel();
        }
    }

    /**
     * With a fixed date the calendar is set to midnight of that day.
     */
    protected void applyFixedDate(Calendar calendar)
    {
        if(fixedDate)
        {
            calendar.set(Calendar.YEAR, fixedYear);
            calendar.set(Calendar.MONTH, fixedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, fixedDay);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else
        {
            // Without a fixed date the calendar is set to the current time.
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
    }

    /**
     * Sends the map through dbgBuf and returns the reply map.
     */
    public IntMap DSDBG3(IntMap intmap)
        throws java.sql.SQLException
    {
        return dbgBuf.sendAndRead(intmap);
    }

    void checkHoldable(int holdabilityValue)
        throws java.sql.SQLException
    {
        // Servers below protocol 32 allow only close-at-commit cursors.
        if(holdabilityValue != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && serverVersion < 32)
            throw ErrorFactory.errorWithTwoArgs(-22078, "Holdable cursors", "Selnerio 8.2 servers and older");
    }

    /**
     * The connection's current holdability is used for the new statement.
     */
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException
    {
        return new Statement(this, resultSetType, resultSetConcurrency, holdability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException
    {
        char ac[] = sql.toCharArray();
        return new PreparedStatement(this, ac, ac.length, getExplainLevel() << 6, resultSetType, resultSetConcurrency, holdability);
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException
    {
        char ac[] = sql.toCharArray();
        return new CallableStatement(this, ac, ac.length, getExplainLevel() << 6, resultSetType, resultSetConcurrency, holdability);
    }

    /**
     * Created empty on first request; setTypeMap may replace it, and after setting null the next
     * call makes a new empty map.
     */
    public Map getTypeMap()
        throws java.sql.SQLException
    {
        if(typeMap == null)
            typeMap = new HashMap();
        return typeMap;
    }

    public void setTypeMap(Map map)
        throws java.sql.SQLException
    {
        typeMap = map;
    }

    /**
     * Statements are registered only while a holdable cursor id is set.
     */
    void addCursorStatement(Session request)
    {
        if(holdableCursorId != 0)
            cursorRegistry.register(holdableCursorId, request);
    }

    void removeCursorStatement(Session request)
    {
        if(holdableCursorId != 0)
            cursorRegistry.unregister(holdableCursorId, request);
    }

    /**
     * Creates the registry on first use, and when flag is false enters the id in it. The id
     * becomes current and queued actions are dropped.
     */
    void addHoldableCursor(boolean flag, int cursorId)
        throws java.sql.SQLException
    {
        if(cursorRegistry == null)
            cursorRegistry = new ProgramIdentRegistry();
        if(!flag)
            cursorRegistry.enterIdent(cursorId);
        holdableCursorId = cursorId;
        clearActions();
    }

    /**
     * Leaves the current id, drops the registry once it is empty, then takes cursorId as current
     * unless no active registry is left, in which case the id becomes 0. Queued actions are
     * dropped.
     */
    void removeHoldableCursor(int cursorId, boolean flag)
        throws java.sql.SQLException
    {
        cursorRegistry.leaveIdent(holdableCursorId, flag);
        if(cursorRegistry.size() == 0)
            cursorRegistry = null;
        holdableCursorId = cursorId;
        if(cursorRegistry == null || !cursorRegistry.isActive())
            holdableCursorId = 0;
        clearActions();
    }

    /**
     * Pre-65 error texts: from word 4 to end, every fourth word starts an entry with its code, and
     * the word two after it is passed to readStr. Code 0 returns at once. Each message starts
     * after the first 0xff byte and any spaces, and its last byte is dropped; 90 becomes -14006
     * and every entry carries the given SQL state.
     */
    void throwServerErrors(int code, String sqlState)
        throws java.sql.SQLException
    {
        SQLException first = null;
        java.sql.SQLException last = null;
        if(code != 0)
        {
            IntMap intmap = headerBuf.fetchErrorTexts();
            int end = intmap.getInt(2);
            intmap.seekRow(end + 1);
            for(int pos = 4; pos < end; pos += 4)
            {
                int errorCode = intmap.getInt(pos);
                byte bytes[] = ErrorFactory.asciiBytes(intmap.readStr(intmap.getInt(pos + 2)));
                // the message text follows a 0xff marker and leading blanks
                int start;
                for(start = 0; bytes[start] != -1; start++);
                start++;
                for(; bytes[start] == 32; start++);
                String message = new String(bytes, start, bytes.length - start - 1);
                if(errorCode == 90)
                    errorCode = -14006;
                SQLException next = new SQLException(message, sqlState, errorCode);
                if(first == null)
                    first = next;
                else
                    last.setNextException(next);
                last = next;
            }

            throw first;
        }
    }

    /**
     * Only the two JDBC holdability constants are accepted, else -22090; checkHoldable then
     * rejects holdable cursors on servers below 32.
     */
    public void setHoldability(int holdabilityValue)
        throws java.sql.SQLException
    {
        if(holdabilityValue != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT && holdabilityValue != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT)
            throw ErrorFactory.errorWithArg(-22090, String.valueOf(holdabilityValue));
        checkHoldable(holdabilityValue);
        holdability = holdabilityValue;
    }

    public int getHoldability()
        throws java.sql.SQLException
    {
        return holdability;
    }

    /**
     * Savepoints are not supported; all four savepoint methods fail with -22000.
     */
    public Savepoint setSavepoint()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "savepoints");
    }

    public Savepoint setSavepoint(String name)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "savepoints");
    }

    public void rollback(Savepoint savepoint)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "savepoints");
    }

    public void releaseSavepoint(Savepoint savepoint)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "savepoints");
    }

    /**
     * The given holdability is passed to the statement as is.
     */
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException
    {
        return new Statement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException
    {
        char ac[] = sql.toCharArray();
        return new PreparedStatement(this, ac, ac.length, getExplainLevel() << 6, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException
    {
        char ac[] = sql.toCharArray();
        return new CallableStatement(this, ac, ac.length, getExplainLevel() << 6, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Only NO_GENERATED_KEYS is accepted; any other value fails with -22000.
     */
    public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws java.sql.SQLException
    {
        if(autoGeneratedKeys != java.sql.Statement.NO_GENERATED_KEYS)
            throw ErrorFactory.errorWithArg(-22000, "returning autogenerated keys");
        return prepareStatement(sql);
    }

    /**
     * A null or empty index array falls back to prepareStatement(sql); the name variant below does
     * the same with a name array.
     */
    public java.sql.PreparedStatement prepareStatement(String sql, int columnIndexes[])
        throws java.sql.SQLException
    {
        if(columnIndexes != null && columnIndexes.length > 0)
            throw ErrorFactory.errorWithArg(-22000, "returning autogenerated keys");
        return prepareStatement(sql);
    }

    public java.sql.PreparedStatement prepareStatement(String sql, String columnNames[])
        throws java.sql.SQLException
    {
        if(columnNames != null && columnNames.length > 0)
            throw ErrorFactory.errorWithArg(-22000, "returning autogenerated keys");
        return prepareStatement(sql);
    }

    /**
     * Bits 24 to 30 of serverStatus, for servers from 40. Example: a status of 0x52000000 gives
     * 82, which isMicro accepts.
     */
    int getServerType()
    {
        if(serverVersion < 40)
            return 0;
        else
            return (serverStatus & 0x7f000000) >> 24;
    }

    boolean isMicro()
    {
        if(serverVersion < 40)
        {
            return false;
        } else
        {
            int type = getServerType();
            return type == 82 || type == 88;
        }
    }

    boolean isExperience()
    {
        if(serverVersion < 65)
        {
            return false;
        } else
        {
            int type = getServerType();
            return type == 86 || type == 87 || type == 88 || type == 90;
        }
    }

    boolean isCompactServer()
    {
        if(serverVersion < 65)
            return false;
        else
            return getServerType() == 93;
    }

    boolean isAuto()
    {
        if(serverVersion < 40)
        {
            return false;
        } else
        {
            int type = getServerType();
            return type == 91 || type == 92;
        }
    }

    /**
     * Below 37 serverStatus is a decimal number: 123 gives major 1, minor 2, release 3 and feature
     * 0. From 37 it holds bit fields: 0x1A35 gives major 3 (bits 11 to 15), minor 2 (bits 8 to
     * 10), release 3 (bits 4 to 7) and feature 5 (bits 0 to 3).
     */
    int getMajorVersion()
    {
        if(serverVersion < 37)
            return serverStatus / 100;
        else
            return (serverStatus & 0xf800) >> 11;
    }

    int getMinorVersion()
    {
        if(serverVersion < 37)
            return (serverStatus / 10) % 10;
        else
            return (serverStatus & 0x700) >> 8;
    }

    int getReleaseLevel()
    {
        if(serverVersion < 37)
            return serverStatus % 10;
        else
            return (serverStatus & 0xf0) >> 4;
    }

    int getFeatureLevel()
    {
        if(serverVersion < 37)
            return 0;
        else
            return serverStatus & 0xf;
    }

    /**
     * Unknown type codes give null, which buildVersionString replaces with Engine.
     */
    String getServerTypeName()
    {
        switch(getServerType())
        {
        case 80:
            return "Engine";

        case 82:
            return "Micro";

        case 88:
            return "Micro Experience";

        case 81:
            return "Mobile";

        case 87:
            return "Mobile Experience";

        case 83:
            return "Realtime Engine";

        case 89:
            return "Realtime Mobile Experience";

        case 90:
            return "Realtime Experience";

        case 91:
            return "Auto";

        case 92:
            return "Realtime Auto";

        case 86:
            return "Experience";

        case 84:
            return "Realtime Mobile";

        case 85:
            return "Nano";
        }
        return null;
    }

    /**
     * Built once from major and minor version and the server type name, then cached.
     */
    String buildVersionString()
    {
        if(versionString == null)
        {
            versionString = (new StringBuffer()).append("Selnerio SQL ").append(getMajorVersion()).append(".").append(getMinorVersion()).append(" ").toString();
            String typeName = getServerTypeName();
            if(typeName == null)
                typeName = "Engine";
            versionString = (new StringBuffer()).append(versionString).append(typeName).toString();
        }
        return versionString;
    }

    /**
     * Negative timeouts are rejected, and 0 waits without limit. Any SQLException gives false, and
     * the default timeout (the network timeout) is always restored afterwards.
     */
    public synchronized boolean isValid(int timeout)
        throws java.sql.SQLException
    {
        if(timeout < 0)
            throw ErrorFactory.errorWithArg(-22106, "in Connection.isValid(int timeout)");
        boolean valid = false;
        int networkTimeout = defaultTimeoutMs;
        try
        {
            defaultTimeoutMs = timeout * 1000;
            ping(0, 0);
            valid = true;
        }
        catch(java.sql.SQLException ex) { }
        finally
        {
            defaultTimeoutMs = networkTimeout;
        }
        return valid;
    }

    /**
     * Handles wait here until runQueuedActions drains them; removeActions takes a handle out of
     * both queues.
     */
    void addBeforeAction(int handle)
    {
        beforeActions.push(handle);
    }

    void addAfterAction(int handle)
    {
        afterActions.push(handle);
    }

    void removeActions(int handle)
    {
        beforeActions.remove(handle);
        afterActions.remove(handle);
    }

    void clearActions()
    {
        beforeActions.clear();
        afterActions.clear();
    }

    /**
     * A handle of 0 ends each loop. Each before-action gets a checkpoint and is removed from the
     * after queue, so it is not also sent as a setting; each remaining after-action gets setting
     * 1. Send errors are ignored so one failure does not stop the rest.
     */
    void runQueuedActions()
    {
        synchronized(this)
        {
            int handle;
            while((handle = beforeActions.pop()) != 0) 
            {
                afterActions.remove(handle);
                MimBuf mimbuf = takeDefaultBuffer();
                try
                {
                    mimbuf.sendCheckpoint(handle);
                }
                catch(java.sql.SQLException ex) { }
                finally
                {
                    returnBuffer(mimbuf);
                }
            }
            int afterHandle;
            while((afterHandle = afterActions.pop()) != 0) 
            {
                MimBuf mimbuf = takeDefaultBuffer();
                try
                {
                    mimbuf.sendSetting(afterHandle, 1);
                }
                catch(java.sql.SQLException ex) { }
                finally
                {
                    returnBuffer(mimbuf);
                }
            }
        }
    }

    /**
     * options is passed through unchanged, unlike the string versions that build it from the
     * explain level.
     */
    public synchronized java.sql.PreparedStatement prepareStatement(char ac[], int length, int options)
        throws java.sql.SQLException
    {
        checkOpen();
        return new PreparedStatement(this, ac, length, options, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public void setExplain(int mode)
        throws java.sql.SQLException
    {
        checkOpen();
        // Only the low bit of mode is kept. Switching explain on is refused where the server
        // type gives no explain texts.
        if(!isExperience() && !isCompactServer() && (mode & 1) != 0)
            throw ErrorFactory.errorWithArg(-22099, buildVersionString());
        explainOn = mode & 1;
    }

    /**
     * In manual mode this does nothing. In auto mode it sends mode 0 and marks a transaction as
     * active and started, so commit and rollback end it and getAutoCommit returns false meanwhile.
     */
    public void startTransaction()
        throws java.sql.SQLException
    {
        if(autoCommitMode != 88)
        {
            MimBuf mimbuf = takeDefaultBuffer();
            try
            {
                mimbuf.sendMode(0);
            }
            finally
            {
                returnBuffer(mimbuf);
            }
            txActive = txStarted = true;
        }
    }

    // a ResultSet is registered, an Integer key is removed
    synchronized void trackResultSet(Object obj)
    {
        if(obj instanceof ResultSet)
        {
            ResultSet resultset = (ResultSet)obj;
            if(openResultSets == null)
                openResultSets = new Hashtable(5);
            // Keyed by statement id, so a newer result set of the same statement replaces the
            // older entry; the weak reference lets an unused result set be collected. The map is
            // dropped when its last entry goes.
            openResultSets.put(new Integer(resultset.statement.getStatementId()), new WeakReference(resultset));
        } else
        if(obj instanceof Integer)
        {
            Integer integer = (Integer)obj;
            if(openResultSets != null)
            {
                openResultSets.remove(integer);
                if(openResultSets.size() == 0)
                    openResultSets = null;
            }
        }
    }

    void untrackResultSet(ResultSet resultset)
    {
        trackResultSet(new Integer(resultset.statement.getStatementId()));
    }

    /**
     * Each result set still reachable is invalidated, and every entry is removed through
     * trackResultSet, leaving the map null.
     */
    void closeOpenResultSets()
        throws java.sql.SQLException
    {
        if(openResultSets != null)
        {
            Enumeration enumeration = openResultSets.keys();
            while(enumeration.hasMoreElements()) 
            {
                Integer integer = (Integer)enumeration.nextElement();
                ResultSet resultset = (ResultSet)((Reference)openResultSets.get(integer)).get();
                if(resultset != null)
                    resultset.invalidate();
                trackResultSet(integer);
            }
        }
    }

    void setExplainLevel(int level)
    {
        explainLevel = level;
    }

    /**
     * Only levels 0 and 1 pass, and only on servers from 65; anything else gives 0. Example: level
     * 2 gives 0, and level 1 on a version 60 server gives 0.
     */
    int getExplainLevel()
    {
        if(explainLevel != 0 && explainLevel != 1 || getServerVersion() < 65)
            return 0;
        else
            return explainLevel;
    }

    /**
     * Strictly above, so version 65 itself gives false.
     */
    boolean isVersionAbove65()
    {
        return getServerVersion() > 65;
    }

    /**
     * Needs a server above 65, no earlier disableTimeouts call and a server type other than Auto.
     */
    boolean canPipeline()
    {
        return getServerVersion() > 65 && !cancelDisabled && !isAuto();
    }

    void disableTimeouts()
    {
        cancelDisabled = true;
    }

    /**
     * A second registration under the same name replaces the first.
     */
    public void registerCallback(String name, Callback callback)
    {
        if(callbacks == null)
            callbacks = new HashMap();
        callbacks.put(name, callback);
    }

    public void unregisterCallback(String name)
    {
        if(callbacks != null)
            callbacks.remove(name);
    }

    boolean hasCallbacks()
    {
        return callbacks != null && !callbacks.isEmpty();
    }

    /**
     * Unknown names and an empty registry are ignored.
     */
    void fireCallback(String name, String args[])
    {
        if(callbacks != null)
        {
            Callback callback = (Callback)callbacks.get(name);
            if(callback != null)
                callback.callback(args);
        }
    }

    /**
     * Not from the pool: a new buffer of bufferSize bytes each call.
     */
    MimBuf newBuffer()
    {
        return newMimBuf(bufferSize);
    }

    /**
     * Marks a transaction as possibly open, so commit and rollback send in manual mode.
     */
    public void setTxIsRunning()
    {
        txActive = true;
    }

    // takes a large enough buffer from the pool or creates a new one
    MimBuf takeBuffer(int size)
    {
        int j = 0;
        if(bufferPool == null)
            bufferPool = new MimBuf[10];
        // First fit: the first pooled buffer whose payload holds size bytes is taken and its slot
        // emptied. Example: with a 256-byte and a 64500-byte buffer pooled, a 1000-byte request
        // takes the 64500 one; with no fit, a new buffer of exactly size bytes is made.
        for(; j < bufferPool.length && (bufferPool[j] == null || bufferPool[j].getPayload().length < size); j++);
        MimBuf mimbuf;
        if(j < bufferPool.length)
        {
            mimbuf = bufferPool[j];
            bufferPool[j] = null;
        } else
        {
            mimbuf = newMimBuf(size);
        }
        assert mimbuf.connection == this;
        return mimbuf;
    }

    MimBuf takeDefaultBuffer()
    {
        return takeBuffer(bufferSize);
    }

    /**
     * Keeps mimbuf when its capacity suffices; otherwise it goes back to the pool and a big enough
     * one is taken. A null mimbuf just takes one.
     */
    MimBuf ensureBuffer(MimBuf mimbuf, int size)
    {
        assert size >= 0;
        if(mimbuf != null)
        {
            if(mimbuf.getCapacity() >= size)
                return mimbuf;
            returnBuffer(mimbuf);
        }
        return takeBuffer(size);
    }

    /**
     * The buffer goes into the first empty slot; with all ten full, or no pool after resetState,
     * it is not kept.
     */
    void returnBuffer(MimBuf mimbuf)
    {
        if(bufferPool != null)
        {
            int i;
            for(i = 0; i < bufferPool.length && bufferPool[i] != null; i++);
            if(i < bufferPool.length)
                bufferPool[i] = mimbuf;
        }
    }

    boolean isBigEndian()
    {
        return bigEndian;
    }

    /**
     * 0 when there is no channel.
     */
    int getChannelOverhead()
    {
        int overhead = 0;
        if(chan != null)
            overhead = chan.overhead();
        return overhead;
    }

    void setCompatibility(int level)
    {
        compatibility = level;
    }

    /**
     * The schema that unqualified names resolve to: the login user's own schema.
     */
    public String getSchema()
        throws java.sql.SQLException
    {
        checkOpen();
        return getUserName();
    }

    /**
     * The schema is fixed to the user name, so changing it fails with -22000.
     */
    public void setSchema(String schema)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.setSchema");
    }

    /**
     * The network timeout is the default read timeout that readResponse uses for requests without
     * a timeout of their own. The executor is not used.
     */
    public synchronized void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
        throws java.sql.SQLException
    {
        checkOpen();
        defaultTimeoutMs = milliseconds;
    }

    /**
     * Milliseconds, as setNetworkTimeout stored them.
     */
    public synchronized int getNetworkTimeout()
        throws java.sql.SQLException
    {
        checkOpen();
        return defaultTimeoutMs;
    }

    /**
     * Unsupported, like the create, client info and wrapper methods below: each fails with -22000.
     */
    public void abort(java.util.concurrent.Executor executor)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.abort");
    }

    public java.sql.Array createArrayOf(String typeName, Object elements[])
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createArrayOf");
    }

    public java.sql.Blob createBlob()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createBlob");
    }

    public java.sql.Clob createClob()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createClob");
    }

    public java.sql.NClob createNClob()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createNClob");
    }

    public java.sql.SQLXML createSQLXML()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createSQLXML");
    }

    public java.sql.Struct createStruct(String typeName, Object attributes[])
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.createStruct");
    }

    public java.util.Properties getClientInfo()
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.getClientInfo");
    }

    public String getClientInfo(String name)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.getClientInfo");
    }

    public void setClientInfo(java.util.Properties properties)
        throws java.sql.SQLClientInfoException
    {
        throw clientInfoNotSupported();
    }

    public void setClientInfo(String name, String value)
        throws java.sql.SQLClientInfoException
    {
        throw clientInfoNotSupported();
    }

    /**
     * setClientInfo may only throw SQLClientInfoException, so the -22000 error is carried inside
     * one.
     */
    private java.sql.SQLClientInfoException clientInfoNotSupported()
    {
        java.sql.SQLException sqlexception = ErrorFactory.errorWithArg(-22000, "Connection.setClientInfo");
        return new java.sql.SQLClientInfoException(sqlexception.getMessage(), sqlexception.getSQLState(), sqlexception.getErrorCode(), null, sqlexception);
    }

    public <T> T unwrap(Class<T> iface)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface)
        throws java.sql.SQLException
    {
        throw ErrorFactory.errorWithArg(-22000, "Connection.isWrapperFor");
    }

}
