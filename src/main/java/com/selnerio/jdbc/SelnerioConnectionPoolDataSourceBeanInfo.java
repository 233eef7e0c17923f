/*
 * Bean info for the pooled data source. It keeps the parent's property list and descriptor but
 * swaps in its own class, name and icons.
 */
package com.selnerio.jdbc;

import java.awt.Image;

public class SelnerioConnectionPoolDataSourceBeanInfo
    extends SelnerioDataSourceBeanInfo
{

    protected Class getBeanClass() {
	// The class is loaded once and cached in its own static field, so it never mixes with the
	// parent's cached class.
	if (beanClass2 == null)
	    beanClass2 = loadClass("com.selnerio.jdbc.SelnerioConnectionPoolDataSource");
	return beanClass2;
    }

    protected String getBeanName() {
	return "ConnectionPoolDataSource";
    }

    public Image getIcon(int iconKind) {
	if (iconKind == java.beans.BeanInfo.ICON_COLOR_16x16) {
	    return loadImage("mcp16r.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32) {
	    return loadImage("mcp32r.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_MONO_16x16) {
	    return loadImage("mcp16b.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_MONO_32x32) {
	    return loadImage("mcp32b.gif");
	}
	// Any other icon kind has no image.
	return null;
    }

    static Class beanClass2;

}
