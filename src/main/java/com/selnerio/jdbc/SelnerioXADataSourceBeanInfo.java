/*
 * Bean info for the XA data source. It reuses the parent's descriptors, with its own class, name
 * and icons.
 */
package com.selnerio.jdbc;

import java.awt.Image;

public class SelnerioXADataSourceBeanInfo
    extends SelnerioDataSourceBeanInfo
{

    protected Class getBeanClass() {
	// Cached in its own static field, separate from the classes cached by the parent and by the
	// pool bean info.
	if (beanClass3 == null)
	    beanClass3 =
		loadClass("com.selnerio.jdbc.SelnerioXADataSource");
	return beanClass3;
    }

    protected String getBeanName() {
	return "XADataSource";
    }

    public Image getIcon(int iconKind) {
	if (iconKind == java.beans.BeanInfo.ICON_COLOR_16x16) {
	    return loadImage("mxa16r.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_COLOR_32x32) {
	    return loadImage("mxa32r.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_MONO_16x16) {
	    return loadImage("mxa16b.gif");
	}
	if (iconKind == java.beans.BeanInfo.ICON_MONO_32x32) {
	    return loadImage("mxa32b.gif");
	}
	return null;
    }

    static Class beanClass3;

}
