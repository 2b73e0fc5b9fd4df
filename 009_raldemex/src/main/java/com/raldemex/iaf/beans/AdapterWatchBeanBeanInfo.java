/*
 * Describes the watch bean to JavaBeans introspection. statusPollingInterval is exposed as a
 * read-write bound property, while remoteStatus and status are read-only, with status bound. The
 * superclass's introspected BeanInfo is chained in so that inherited properties also appear. Icons
 * load only once a filename field is set; all four start null.
 */
package com.raldemex.iaf.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AdapterWatchBeanBeanInfo extends SimpleBeanInfo 
{
	protected Class<AdapterWatchBean> beanClass = AdapterWatchBean.class;
	
	// Filenames of the icons used to represent this bean in the builder.
	protected String iconColor16x16Filename;
	protected String iconColor32x32Filename;
	protected String iconMono16x16Filename;
	protected String iconMono32x32Filename;


	/**
	 * Returns a list of property descriptors for this bean.
	 * 
	 * @see PropertyDescriptor
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		try
		{
			// The PropertyDescriptor constructor resolves the named getter and setter on beanClass
			// by reflection and throws IntrospectionException if either is missing.
			PropertyDescriptor _statusPollingInterval = new PropertyDescriptor("statusPollingInterval", beanClass, "getStatusPollingInterval", "setStatusPollingInterval");
			_statusPollingInterval.setDisplayName("statusPollingInterval");
			// Marked bound because setStatusPollingInterval fires a "statusPollingInterval"
			// property change to listeners.
			_statusPollingInterval.setBound(true);
			_statusPollingInterval.setShortDescription("The period (in milliseconds) that the background thread shall sleep between polling for new status information.");
			
			// A null write method makes this read-only; each read calls the remote adapter afresh
			// through getRemoteStatus.
			PropertyDescriptor _remoteStatus = new PropertyDescriptor("remoteStatus", beanClass, "getRemoteStatus", null);
			_remoteStatus.setDisplayName("remoteStatus");
			_remoteStatus.setShortDescription("The status of an Adapter as obtained directly from a remote Adapter, rather than simply a locally stored value..");

			PropertyDescriptor _status = new PropertyDescriptor("status", beanClass, "getStatus", null);
			_status.setDisplayName("status");
			_status.setShortDescription("The most recently received IAFStatus object, as obtained by a background thread.");
			// Bound because setStatus fires a "status" change each time the polling thread stores
			// a new value.
			_status.setBound(true);

			PropertyDescriptor[] pds = { _statusPollingInterval, _remoteStatus, _status };
			return pds;
		}
		
		catch (java.beans.IntrospectionException ex)
		{
			// Returning null tells the Introspector to fall back to its own reflective analysis of
			// the properties.
			ex.printStackTrace();
			return null;
		}
	}	// getPropertyDescriptors() - end
	

	
	/**
	 * Returns the icon used to represent this bean in the bean builder.
	 */
	public Image getIcon(int iconKind)
	{
		// Any iconKind other than the four BeanInfo constants falls through to null.
		switch(iconKind)
		{
			case java.beans.BeanInfo.ICON_COLOR_16x16:
			return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;

			case java.beans.BeanInfo.ICON_COLOR_32x32: 
			return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;

			case java.beans.BeanInfo.ICON_MONO_16x16: 
			return (iconMono16x16Filename != null) ? loadImage(iconMono16x16Filename) : null;

			case java.beans.BeanInfo.ICON_MONO_32x32: 
			return (iconMono32x32Filename != null) ? loadImage(iconMono32x32Filename): null;
		}
		
		return null;
	
	}	// getIcon() - end
	

	
	/**
	 * Explicitly note our inheritance in the BeanInfo. 
	 * 
	 * @see Introspector
	 * @see BeanInfo
	 */
	public BeanInfo[] getAdditionalBeanInfo()
	{
		// This is the superclass of beanClass, whose properties would otherwise be hidden by this
		// explicit descriptor list.
		Class<? super AdapterWatchBean> superclass = beanClass.getSuperclass();
	    try
	    {
	    	BeanInfo superBeanInfo = Introspector.getBeanInfo(superclass);
	    	BeanInfo[] beanInfoArray = { superBeanInfo };
	    	
	    	return beanInfoArray;
	    }
	    
	    catch (IntrospectionException ex)
	    {
	    	ex.printStackTrace();
	    	
	    	// With null, no superclass BeanInfo is merged in.
	    	return null;
	    }
	}	// getAdditionalBeanInfo() - end

}	// AdapterWatchBeanBeanInfo class - end
