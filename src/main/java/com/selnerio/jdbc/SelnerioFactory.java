/*
 * JNDI object factory that picks the data source class from the reference's class name. It then
 * copies the eight stored strings back through the setters. An unknown class name returns null,
 * which under the ObjectFactory contract means this factory cannot build the object.
 */
package com.selnerio.jdbc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds the data sources from the Reference written by SelnerioDataSource.getReference.
 */
public class SelnerioFactory
    implements ObjectFactory {
    public Object
	getObjectInstance(Object refObj,
			  Name nm,
			  Context ctx,
			  Hashtable env) throws Exception {
	// A refObj that is not a Reference throws ClassCastException to the caller.
	Reference ref = (Reference) refObj;
	String cn = ref.getClassName();
	SelnerioDataSource source = null;
	// Only these three exact names are recognised, matching what getReference writes for each
	// class.
	if (cn.equals("com.selnerio.jdbc.SelnerioDataSource"))
	    source = new SelnerioDataSource();
	else if (cn.equals("com.selnerio.jdbc.SelnerioConnectionPoolDataSource"))
	    source = new SelnerioConnectionPoolDataSource();
	else if (cn.equals("com.selnerio.jdbc.SelnerioXADataSource"))
	    source = new SelnerioXADataSource();
	if (source != null) {
	    source.setDescription((String) ref.get("description").getContent());
	    source.setServerName((String) ref.get("serverName").getContent());
	    // The port goes back from decimal text to int. Text that is not a number throws
	    // NumberFormatException.
	    source.setPortNumber(Integer.parseInt(
				    (String) ref.get("portNumber").getContent()));
	    source.setDatabaseName((String) ref.get("databaseName").getContent());
	    source.setUser((String) ref.get("user").getContent());
	    source.setPassword((String) ref.get("password").getContent());
	    source.setProtocol((String) ref.get("protocol").getContent());
	    source.setService((String) ref.get("service").getContent());
	}
	return source;
    }
}
