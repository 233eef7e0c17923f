/*
 * Serializable, JNDI-referenceable data source that keeps the connection settings as bean
 * properties. It opens a new physical Connection on every getConnection call. The constructor sets
 * defaults, the setters store values without checks, and getReference writes the values as strings
 * for SelnerioFactory to read back. loginTimeout and the log writer are transient, so after
 * deserialization they are 0 and null. simtim is serialized.
 */
package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class SelnerioDataSource
    implements Serializable, Referenceable, DataSource
{
    private static final long serialVersionUID = 1;
    String description;
    String serverName;
    int portNumber;
    String databaseName;
    String user;
    String password;
    String protocol;
    String service;
    /**
     * Has no default, so it is null unless setSimtim is called. It has a setter but no getter, and
     * the bean info does not list it.
     */
    String simtim;

    transient int loginTimeout = 0;
    private transient PrintWriter logWriter = null;

    /**
     * The empty database name makes every getConnection fail until one is set.
     */
    public SelnerioDataSource() {
	description = "Selnerio SQL server";
	serverName = "127.0.0.1";
	portNumber = 1360;
	databaseName = "";
	user = "";
	password = "";
	protocol = "tcp";
	service = "";
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
	// The no-argument form uses the user and password stored here.
	return getConnection(user, password);
    }

    public java.sql.Connection
	getConnection(String user, String password) throws java.sql.SQLException
    {
	// The check runs before any network work, so a missing database name fails fast.
	if (databaseName.equals(""))
	    throw ErrorFactory.createDetailedError(-22091,
				 "the com.selnerio.jdbc.SelnerioDataSource object");
	// The arguments replace the stored credentials for this call only. Nothing is pooled, so each
	// call makes a separate session.
	return new Connection(protocol,
			      serverName,
			      ErrorFactory.resolvePort(service, portNumber),
			      databaseName,
			      user,
			      password,
			      loginTimeout,
			      simtim,
			      null,
			      null);
    }

    public void setLogWriter(PrintWriter out) {
	logWriter = out;
    }

    public PrintWriter getLogWriter() {
	return logWriter;
    }

    public void setLoginTimeout(int seconds) throws java.sql.SQLException {
	// Negative values are refused with -22034. Zero is allowed and is also the default.
	if (seconds < 0)
	    throw ErrorFactory.createError(-22034);
	loginTimeout = seconds;
    }

    public int getLoginTimeout() {
	return loginTimeout;
    }

    /**
     * The reference names SelnerioFactory to rebuild the object. All values are strings, with the
     * port as decimal text. loginTimeout, simtim and the log writer are not stored.
     */
    public Reference getReference() throws NamingException {
	// The class name comes from getClass, so the pool and XA subclasses record their own name, and
	// SelnerioFactory uses that name to pick which class to build.
	Reference ref =
	    new Reference(getClass().getName(),
			  "com.selnerio.jdbc.SelnerioFactory",
			  null);
	ref.add(new StringRefAddr("description", description));
	ref.add(new StringRefAddr("serverName", serverName));
	// For example, 1360 is stored as "1360" and read back with Integer.parseInt.
	ref.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
	ref.add(new StringRefAddr("databaseName", databaseName));
	ref.add(new StringRefAddr("user", user));
	ref.add(new StringRefAddr("password", password));
	ref.add(new StringRefAddr("protocol", protocol));
	ref.add(new StringRefAddr("service", service));
	return ref;
    }

    public void setDescription(String description) {
	this.description = description;
    }

    public String getDescription() {
	return description;
    }

    public void setServerName(String serverName) {
	this.serverName = serverName;
    }

    public String getServerName() {
	return serverName;
    }

    /**
     * No range check is made here or in the other setters.
     */
    public void setPortNumber(int portNumber) {
	this.portNumber = portNumber;
    }

    public int getPortNumber() {
	return portNumber;
    }

    public void setDatabaseName(String databaseName) {
	this.databaseName = databaseName;
    }

    public String getDatabaseName() {
	return databaseName;
    }

    public void setUser(String user) {
	this.user = user;
    }

    public String getUser() {
	return user;
    }
    
    public void setPassword(String password) {
	this.password = password;
    }

    public String getPassword() {
	return password;
    }
    
    public void setProtocol(String protocol) {
	this.protocol = protocol;
    }

    public String getProtocol() {
	return protocol;
    }
    
    /**
     * Writes the same field as setProtocol, so protocol and networkProtocol are two names for one
     * value.
     */
    public void setNetworkProtocol(String protocol) {
	this.protocol = protocol;
    }

    public String getNetworkProtocol() {
	return protocol;
    }


    public void setService(String service) {
	this.service = service;
    }

    public String getService() {
	return service;
    }

    public void setSimtim(String simtim) {
	this.simtim = simtim;
    }

    /**
     * The driver does not log through java.util.logging. The driver's "not supported" error is
     * handed on as the SQLFeatureNotSupportedException the interface declares.
     */
    public java.util.logging.Logger getParentLogger()
	throws java.sql.SQLFeatureNotSupportedException {
	// The message, SQL state and error code of the driver error are copied, and the original is
	// kept as the cause.
	java.sql.SQLException ex =
	    ErrorFactory.createDetailedError(-22000, "DataSource.getParentLogger");
	throw new java.sql.SQLFeatureNotSupportedException(ex.getMessage(), ex.getSQLState(),
							    ex.getErrorCode(), ex);
    }

    /**
     * Both wrapper methods throw for every interface, DataSource included.
     */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
	throw ErrorFactory.createDetailedError(-22000, "Wrapper.unwrap");
    }

    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
	throw ErrorFactory.createDetailedError(-22000, "Wrapper.isWrapperFor");
    }
}
