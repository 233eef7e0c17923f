package com.selnerio.jdbc;

/**
 * The owner of a managed connection, such as a pooled connection. Connection.close() notifies it
 * instead of ending the session, and the connection tells it of a link that broke under it.
 */
interface ConnectionListener
{
    void connectionClosed();

    void connectionErrorOccurred(java.sql.SQLException error);
}
