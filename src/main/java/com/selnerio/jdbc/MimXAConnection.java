package com.selnerio.jdbc;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection that also takes part in distributed transactions. The physical connection,
 * the logical handles and the listeners are those of MimPooledConnection; the XA branches are
 * driven by one MimXAResource over the same physical connection.
 */
public class MimXAConnection
    extends MimPooledConnection
    implements XAConnection
{
    private MimXAResource resource;

    MimXAConnection(String protocol,
		    String service,
		    String serverName,
		    int portNumber,
		    String databaseName,
		    String user,
		    String password,
		    String simtim,
		    int loginTimeout) throws java.sql.SQLException {
	super(protocol, service, serverName, portNumber, databaseName, user, password, simtim,
	      loginTimeout);
    }

    /**
     * The resource is created on the first call and handed out on every later one, so the state
     * of a recover scan survives between the transaction manager's calls.
     */
    public synchronized XAResource getXAResource() throws java.sql.SQLException {
	if (resource == null)
	    resource = new MimXAResource(this);
	return resource;
    }
}
