package com.selnerio.jdbc;

import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Wraps one physical Connection for a pool. It registers itself as that connection's listener, so
 * closing the logical handle notifies the pool's listeners and refreshes the physical link.
 */
public class MimPooledConnection
    implements ConnectionListener, PooledConnection
{
    private Connection connection;
    private boolean inUse;
    private java.sql.SQLException pendingError;
    private Vector listeners;
    private Vector statementListeners;

    MimPooledConnection(String protocol,
			String service,
			String serverName,
			int portNumber,
			String databaseName,
			String user,
			String password,
			String simtim,
			int loginTimeout) throws java.sql.SQLException {
	connection = null;
	inUse = false;
	pendingError = null;
	listeners = new Vector();
	statementListeners = new Vector();
	connection =
	    new Connection(protocol,
			   serverName,
			   ErrorFactory.resolvePort(service, portNumber),
			   databaseName,
			   user,
			   password,
			   loginTimeout,
			   simtim,
			   null,
			   null);
	// From here on, this object receives the connection's close and error callbacks.
	connection.setListener(false, this);
    }

    public synchronized void
	addConnectionEventListener(ConnectionEventListener listener) {
	if (connection != null)
	    listeners.addElement(listener);
    }

    public synchronized void
	removeConnectionEventListener(ConnectionEventListener listener) {
	if (connection != null)
	    listeners.removeElement(listener);
    }

    /**
     * Statement listeners are kept like the connection listeners. Statements are not pooled, so no
     * statement event is ever sent to them.
     */
    public synchronized void
	addStatementEventListener(StatementEventListener listener) {
	if (connection != null)
	    statementListeners.addElement(listener);
    }

    public synchronized void
	removeStatementEventListener(StatementEventListener listener) {
	if (connection != null)
	    statementListeners.removeElement(listener);
    }

    public synchronized java.sql.Connection
	getConnection() throws java.sql.SQLException {
	if (connection == null)
	    throw ErrorFactory.createError(-22073);
	// A failure saved by connectionClosed is thrown to exactly one caller, then cleared.
	if (pendingError != null) {
	    try {
		throw pendingError;
	    }
	    finally {
		pendingError = null;
	    }
	}
	else {
	    // If a handle is still out, a fresh one is obtained before returning.
	    if (inUse) {
		connection = connection.reincarnate();
	    }
	    inUse = true;
	    return connection;
	}
    }

    /**
     * After close, getConnection throws, and listener calls and callbacks are ignored because
     * connection is null.
     */
    public synchronized void close() throws java.sql.SQLException {
	if (connection != null) {
	    connection.disconnect();
	    connection = null;
	    listeners = null;
	    statementListeners = null;
	}
    }

    public void connectionClosed() {
	ConnectionEvent evnt = new ConnectionEvent(this);
	Vector list = null;
	// Listeners are copied under the lock and called outside it. A listener may then add or remove
	// listeners, or call back in, while the loop runs. The link is renewed under the same lock
	// before they hear of the close, so a listener may hand this object out again or close it.
	synchronized (this) {
	    if (connection == null)
		return;
	    list = new Vector(listeners);
	    // The callback declares no checked exception, so a reincarnation failure is kept for the
	    // next getConnection.
	    try {
		connection = connection.reincarnate();
		inUse = false;
	    }
	    catch (java.sql.SQLException e) {
		pendingError = e;
	    }
	}
	for (int i = 0; i < list.size(); i++) {
	    ConnectionEventListener l = (ConnectionEventListener)
		list.elementAt(i);
	    l.connectionClosed(evnt);
	}
    }

    public void connectionErrorOccurred(java.sql.SQLException error) {
	ConnectionEvent evnt = new ConnectionEvent(this, error);
	Vector list;
	synchronized (this) {
	    if (connection == null)
		return;
	    list = new Vector(listeners);
	}
	for  (int i = 0; i < list.size(); i++) {
	    ConnectionEventListener l = (ConnectionEventListener)
		list.elementAt(i);
	    l.connectionErrorOccurred(evnt);
	}
    }
    
    Connection getPhysicalConnection() {
	return connection;
    }
}
