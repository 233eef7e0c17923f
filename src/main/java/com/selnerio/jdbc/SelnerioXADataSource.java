/*
 * Each getXAConnection call checks the database name, then opens a new MimXAConnection from the
 * current property values. The port is resolved from service and portNumber, as for the other data
 * sources.
 */
package com.selnerio.jdbc;

import java.io.Serializable;

import javax.naming.Referenceable;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Hands out XA connections. It inherits all connection properties and the JNDI reference from
 * SelnerioDataSource.
 */
public class SelnerioXADataSource
    extends SelnerioDataSource
    implements Serializable, Referenceable, XADataSource
{
    private static final long serialVersionUID = 1;

    public SelnerioXADataSource() {
	super();
    }

    public XAConnection getXAConnection() throws java.sql.SQLException {
	// Uses the stored user and password.
	return getXAConnection(user, password);
    }

    public XAConnection
	getXAConnection(String user, String password)
	throws java.sql.SQLException {
        if (databaseName.equals(""))
	    throw ErrorFactory.createDetailedError(-22091,
				 "the com.selnerio.jdbc.SelnerioXADataSource object");
	// A new physical connection is opened for every call. Nothing is shared between XA
	// connections.
	return new MimXAConnection(protocol,
				service,
				serverName,
				portNumber,
				databaseName,
				user,
				password,
				simtim,
				loginTimeout);
    }

    // Plain connections are not available from this data source.

    public java.sql.Connection getConnection() throws java.sql.SQLException {
	throw ErrorFactory.createDetailedError(-22074, "getConnection");
    }

    public java.sql.Connection
	getConnection(String user, String password) throws java.sql.SQLException
    {
	// Delegates so both overloads fail the same way, and the credentials are never used.
	return getConnection();
    }
}
