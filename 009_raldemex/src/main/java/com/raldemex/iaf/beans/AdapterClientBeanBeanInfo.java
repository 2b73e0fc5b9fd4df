package com.raldemex.iaf.beans;

/**
 * A simple BeanInfo class for the AdapterClientBean class, describing its
 * properties and icons.
 */
public class AdapterClientBeanBeanInfo extends java.beans.SimpleBeanInfo
{
	/**
	 * Holds the class that all descriptors and superclass lookups are built against.
	 */
	protected Class<AdapterClientBean> beanClass = AdapterClientBean.class;

	/**
	 * The icon filenames are never set here, so getIcon returns null for every kind unless a
	 * subclass assigns them.
	 */
	protected String iconColor16x16Filename;

	protected String iconColor32x32Filename;

	protected String iconMono16x16Filename;

	protected String iconMono32x32Filename;


	/**
	 * Describes the statusPollingInterval, remoteStatus and status properties of the bean.
	 * 
	 * @return		the property descriptors, or null if introspection fails.
	 */
	@Override
	public java.beans.PropertyDescriptor[] getPropertyDescriptors()
	{
		try {
	
			// Both accessor names must exist on the bean with matching types, or an
			// IntrospectionException is thrown and the method returns null.
			java.beans.PropertyDescriptor _statusPollingInterval = new java.beans.PropertyDescriptor("statusPollingInterval", beanClass, "getStatusPollingInterval", "setStatusPollingInterval");
			_statusPollingInterval.setDisplayName("statusPollingInterval");
			// Marked bound because setStatusPollingInterval fires a propertyChange event with this
			// name.
			_statusPollingInterval.setBound(true);
			_statusPollingInterval.setShortDescription("The period (in milliseconds) that the background thread shall sleep between polling for new status information.");
						
			// Read-only: there is no setter. Each read calls the remote IAF.
			java.beans.PropertyDescriptor _remoteStatus = new java.beans.PropertyDescriptor("remoteStatus", beanClass, "getRemoteStatus", null);
			_remoteStatus.setDisplayName("remoteStatus");
			_remoteStatus.setShortDescription("The status of an Adapter as obtained directly from a remote Adapter, rather than simply a locally stored value..");
			
			java.beans.PropertyDescriptor _status = new java.beans.PropertyDescriptor("status", beanClass, "getStatus", null);
			_status.setDisplayName("status");
			_status.setShortDescription("The most recently received IAFStatus object, as obtained by a background thread.");
			// Bound through setStatus, which fires "status" whenever the poller stores a new
			// value.
			_status.setBound(true);
			
			java.beans.PropertyDescriptor[] pds = new java.beans.PropertyDescriptor[] { _statusPollingInterval, _remoteStatus, _status };
	
			return pds;
		}
		catch (java.beans.IntrospectionException ex)
		{
			ex.printStackTrace();
			return null;
		}
	
	}


	/**
	 * Return the needed icon Images for the bean.
	 * <p>
	 * Returns null for any kind whose filename has not been set.
	 */
	@Override
	public java.awt.Image getIcon(int iconKind)
	{
		// Any kind that is not one of the four constants also returns null.
		switch (iconKind)
		{
			case ICON_COLOR_16x16: return  iconColor16x16Filename != null ? loadImage(iconColor16x16Filename) : null;
			case ICON_COLOR_32x32: return  iconColor32x32Filename != null ? loadImage(iconColor32x32Filename) : null;
			case ICON_MONO_16x16: return iconMono16x16Filename != null ? loadImage(iconMono16x16Filename) : null;
			case ICON_MONO_32x32: return iconMono32x32Filename != null ? loadImage(iconMono32x32Filename) : null;
		}
		return null;
	
	}

	/**
	 * Includes the BeanInfo of the bean's superclass.
	 */
	@Override
	public java.beans.BeanInfo[] getAdditionalBeanInfo()
	{
		// Adds the superclass's introspected properties to the ones described here. If that
		// introspection fails, null is returned and only this class's info is used.
		Class<? super AdapterClientBean> superclass = beanClass.getSuperclass();

		try {
			java.beans.BeanInfo superBeanInfo = java.beans.Introspector.getBeanInfo(superclass);
			java.beans.BeanInfo[] result = {superBeanInfo};

			return result;
		}
		catch (java.beans.IntrospectionException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
