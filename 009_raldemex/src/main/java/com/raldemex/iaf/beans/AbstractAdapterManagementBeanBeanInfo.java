/*
 * Describes the bean's editable and observable properties to java.beans introspection and builders
 * that use it. getPropertyDescriptors binds five property names to accessor method names on the
 * bean class and marks which ones announce changes. getIcon supplies icon images only when a
 * filename field for the requested kind has been set.
 */
package com.raldemex.iaf.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the Abstract Adapter Management bean.
 */
public class AbstractAdapterManagementBeanBeanInfo extends SimpleBeanInfo {

	protected Class<AbstractAdapterManagementBean> beanClass = AbstractAdapterManagementBean.class;
	
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The PropertyDescriptor constructor looks up the named getter and setter on
			// beanClass, so renaming either method raises IntrospectionException.
			PropertyDescriptor _host = new PropertyDescriptor("host", beanClass, "getHost", "setHost");
			_host.setDisplayName("host");
			_host.setBound(true);
			_host.setShortDescription("Name of the host where the engine is running.");
			
			PropertyDescriptor _port = new PropertyDescriptor("port", beanClass, "getPort", "setPort");
			_port.setDisplayName("port");
			_port.setBound(true);
			_port.setShortDescription("Port on which the adapter is listening.");

			// Passing null as the write method makes beanConnected read-only to tools; the bean
			// updates it only through its own connection logic.
			PropertyDescriptor _beanConnected = new PropertyDescriptor("beanConnected", beanClass, "getBeanConnected", null);
			_beanConnected.setDisplayName("beanConnected");
			_beanConnected.setBound(true);
			_beanConnected.setShortDescription("Status of the bean - connected, or not connected.");

			PropertyDescriptor _connectionPollingInterval = new PropertyDescriptor("connectionPollingInterval", beanClass, "getConnectionPollingInterval", "setConnectionPollingInterval");
			_connectionPollingInterval.setDisplayName("connectionPollingInterval");
			_connectionPollingInterval.setBound(false);
			_connectionPollingInterval.setShortDescription("Polling interval (in milliseconds) for the internal connection test thread.");
			
			PropertyDescriptor _verbose = new PropertyDescriptor("verbose", beanClass, "getVerbose", "setVerbose");
			_verbose.setDisplayName("verbose");
			_verbose.setShortDescription("Control if the bean provides verbose output during operation.");
			
			PropertyDescriptor[] pds = new PropertyDescriptor[] {_host, _port, _beanConnected, _connectionPollingInterval, _verbose};
			return pds;
		} catch (IntrospectionException ex) {
			ex.printStackTrace();
			// Under the SimpleBeanInfo convention, null means no explicit descriptors, so the
			// Introspector falls back to its own reflective analysis of the bean.
			return null;
		}
	}


    /**
     * These fields start as null, so getIcon returns null until they are set; loadImage resolves
     * each name as a resource relative to this class.
     */
    protected String iconColor16x16Filename;
    protected String iconColor32x32Filename;
    protected String iconMono16x16Filename;
    protected String iconMono32x32Filename;

    @Override
    public Image getIcon(int iconKind) {
        switch (iconKind) {
		case BeanInfo.ICON_COLOR_16x16: return iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
		case BeanInfo.ICON_COLOR_32x32: return iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
		case BeanInfo.ICON_MONO_16x16 : return iconMono16x16Filename != null  ? loadImage(iconMono16x16Filename) : null;
		case BeanInfo.ICON_MONO_32x32 : return iconMono32x32Filename != null  ? loadImage(iconMono32x32Filename) : null;
		}
		// Reached for an iconKind matching none of the four BeanInfo constants.
		return null;
	}





}
