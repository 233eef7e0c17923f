package com.selnerio.jdbc;

/**
 * Anything that keeps a warning chain; the connection and the statements are.
 */
interface WarningReceiver {

    /** Appends a warning to the chain. */
    void addWarning(java.sql.SQLWarning w);
}
