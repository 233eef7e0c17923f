package com.selnerio.jdbc;

/**
 * The owner of a managed connection, such as a pooled connection. Connection.close() notifies it
 * instead of ending the session.
 */
interface ConnectionListener
{
    void connectionClosed();
}
