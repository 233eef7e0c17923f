/*
 * Describes SelnerioDataSource to bean tools: its class, a short description, icons and nine
 * properties. getBeanDescriptor and getPropertyDescriptors call getBeanClass and getBeanName.
 * Subclasses override those two, along with getIcon, so each subclass gets the same property list
 * bound to its own class and its own name in the texts.
 */
package com.selnerio.jdbc;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SelnerioDataSourceBeanInfo
    extends SimpleBeanInfo
{
    protected Class getBeanClass() {
	// The class is loaded on first use and cached in a static field.
	if (beanClass == null)
	    beanClass = loadClass("com.selnerio.jdbc.SelnerioDataSource");
	return beanClass;
    }

    protected String getBeanName() {
	return "DataSource";
    }

    public Image getIcon(int iconKind) {
	if (iconKind == BeanInfo.ICON_COLOR_16x16) {
	    return loadImage("m16r.gif");
	}
	if (iconKind == BeanInfo.ICON_COLOR_32x32) {
	    return loadImage("m32r.gif");
	}
	if (iconKind == BeanInfo.ICON_MONO_16x16) {
	    return loadImage("m16b.gif");
	}
	if (iconKind == BeanInfo.ICON_MONO_32x32) {
	    return loadImage("m32b.gif");
	}
	return null;
    }	

    public BeanDescriptor getBeanDescriptor() {
	BeanDescriptor result =
	    new BeanDescriptor(getBeanClass());
	// Built from getBeanName, e.g. "Socket based XADataSource for Selnerio SQL" for the XA subclass.
	result.setShortDescription("Socket based " +
				   getBeanName() +
				   " for Selnerio SQL");
	return result;
    }

    /**
     * Each PropertyDescriptor looks up the getter and setter on the bean class. A missing pair
     * throws IntrospectionException, which is rethrown as an Error, so a renamed accessor breaks
     * the whole list.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
	try {
	    PropertyDescriptor pd1 =
		new PropertyDescriptor("description",
				       getBeanClass());
	    PropertyDescriptor pd2 =
		new PropertyDescriptor("serverName",
				       getBeanClass());
	    PropertyDescriptor pd3 =
		new PropertyDescriptor("portNumber",
				       getBeanClass());
	    PropertyDescriptor pd4 =
		new PropertyDescriptor("databaseName",
				       getBeanClass());
	    PropertyDescriptor pd5 =
		new PropertyDescriptor("user",
				       getBeanClass());
	    PropertyDescriptor pd6 =
		new PropertyDescriptor("password",
				       getBeanClass());
	    PropertyDescriptor pf =
		new PropertyDescriptor("protocol",
				       getBeanClass());
	    PropertyDescriptor pff =
		new PropertyDescriptor("networkProtocol",
				       getBeanClass());
	    PropertyDescriptor pd7 =
		new PropertyDescriptor("service",
				       getBeanClass());
	    // For this class the text reads "Description of the DataSource".
	    pd1.setShortDescription("Description of the " +
				    getBeanName());
	    pd2.setShortDescription("Host name of Selnerio SQL server");
	    pd2.setDisplayName("host name");
	    pd3.setShortDescription("Port number that the server listens to");
	    pd3.setDisplayName("port number");
	    pd4.setShortDescription("Name of the database");
	    pd4.setDisplayName("database name");
	    // The database name and user are marked preferred, so tools can show them first.
	    pd4.setPreferred(true);
	    pd5.setShortDescription("Selnerio SQL database user name");
	    pd5.setPreferred(true);
	    pd6.setShortDescription("Selnerio SQL database password");
	    pd6.setDisplayName("password");
	    pf.setShortDescription("Protocol to use when connecting via mimcomm JNI library");
	    // protocol is hidden and networkProtocol is shown, so tools offer only one of the two
	    // aliases of the same field.
	    pf.setHidden(true);
	    pff.setShortDescription("Protocol to use when connecting via mimcomm JNI library");
	    pd7.setShortDescription("Service to connect to. Overrides the port number field.");
	    return new PropertyDescriptor[] {
		    pd1, pd2, pd3, pd4, pd5, pd6, pf, pff, pd7
		};
	}
	catch (IntrospectionException e) {
	    throw new Error(e.toString());
	}
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
     * it as the cause, so callers such as getBeanClass need no throws clause.
     */
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
    }

    static Class beanClass;
}
