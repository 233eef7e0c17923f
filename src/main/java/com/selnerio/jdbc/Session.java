package com.selnerio.jdbc;

/**
 * The statement as the lower layers see it: the connection, the buffers, the LOB streams and the
 * program-ident registry reach the statement that owns a request through this interface. Statement
 * is its implementation.
 */
interface Session {

    /** Query timeout in seconds; 0 means none. */
    int getTimeout();

    /** Appends a warning to the statement's chain. */
    void addWarning(java.sql.SQLWarning w);

    /** Compilation number; it changes on every new compilation of the statement. */
    long getCompNumber();

    /** Whether the given compilation number belongs to the current compilation. */
    boolean isSameCompilation(long other);

    /** Server-side statement handle; 0 when none is held. */
    int getStatementId();

    /** Records the sequence value the server reported for the last added row. */
    void setLastSequence(long value);

    /** Called when the connection enters a program ident. */
    void enterProgramIdent(int ident) throws java.sql.SQLException;

    /** Called when the connection leaves a program ident. */
    void leaveProgramIdent(boolean success) throws java.sql.SQLException;
}
