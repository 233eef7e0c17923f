/*
 * Hands out pooled connections built from the inherited connection properties. Its plain
 * getConnection overloads always fail with error -22074, so it can only be used through
 * getPooledConnection.
 */
package com.selnerio.jdbc;

import java.io.Serializable;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class SelnerioConnectionPoolDataSource
    extends SelnerioDataSource
    implements Serializable, Referenceable, ConnectionPoolDataSource
{
    private static final long serialVersionUID = 1;

    public SelnerioConnectionPoolDataSource() {
	super();
    }

    public PooledConnection getPooledConnection() throws java.sql.SQLException {
	// The no-argument form uses the user and password stored on the data source.
	return getPooledConnection(user, password);
    }

    public PooledConnection
	getPooledConnection(String user, String password)
	throws java.sql.SQLException {
        // An empty database name is refused before any connection is opened.
        if (databaseName.equals(""))
	    throw ErrorFactory.createDetailedError(-22091,
				 "the com.selnerio.jdbc.SelnerioConnectionPoolDataSource object");
	// Each call opens a new physical connection wrapped in a new MimPooledConnection, which
	// resolves the port from service and portNumber.
	return new MimPooledConnection(protocol,
				service,
				serverName,
				portNumber,
				databaseName,
				user,
				password,
				simtim,
				loginTimeout);
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
	throw ErrorFactory.createDetailedError(-22074, "getConnection");
    }

    public java.sql.Connection
	getConnection(String user, String password) throws java.sql.SQLException
    {
	// Delegates so both overloads fail the same way. The credentials are ignored.
	return getConnection();
    }
}
