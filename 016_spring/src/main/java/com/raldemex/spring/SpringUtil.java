package com.raldemex.spring;

import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanDefinitionStoreException;

/**
 * Provides common Spring framework support functionality
 *
 */
public class SpringUtil
{
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = Logger.getLogger(SpringUtil.class);
	
	/**
	 * Transforms hierachical Spring exceptions into a simple InvalidConfigurationException
	 * Simplifies exception for display to user, e.g. as a message displayed in Raldemex Realm Manager.
	 * @param callingClass string represention of class calling processing - company name, scenario, disruptor...
	 * @param springException 
	 * @return simplifed InvalidConfigurationException
	 * @throws InvalidConfigurationException
	 */
	public static InvalidConfigurationException transformSpringException(String callingClass, Exception springException) throws InvalidConfigurationException
	{
		// Logged at debug level only, so the full nested trace stays available while the user sees
		// the short message.
		LOGGER.debug("Invalid configuration exception: ", springException);

		if (springException instanceof InvalidConfigurationException)
		{
			// No transformation required
			return (InvalidConfigurationException)springException;
		}
		else if (springException instanceof BeanCreationException)
		{
			BeanCreationException bce = (BeanCreationException)springException;
			// Walks down to the innermost BeanCreationException so the message names the bean that
			// actually failed, not an outer bean that referenced it.
			while (bce.getCause() instanceof BeanCreationException)
			{
				bce = (BeanCreationException)bce.getCause();
			}
			
			String errorMsg;
			if (bce.getCause() == null)
			{
				errorMsg = callingClass + " configuration is invalid: "+ExceptionUtil.getMessageFromException(bce);
			}
			else
			{
				errorMsg = String.format("%s configuration is invalid due to error in %s bean configuration: %s",
						callingClass,
						bce.getBeanName(),
						ExceptionUtil.getMessageFromException(bce.getCause()));
				if (bce.getResourceDescription() != null)
				{
					errorMsg += " ("+bce.getResourceDescription()+")";
				}
				// Check whether the cause is not a user error (such as a class not being found)
				if (bce.getCause().getClass().getName().startsWith("java.lang.")
						&& !(bce.getCause() instanceof IllegalArgumentException) )
				{
					throw ExceptionUtil.propagateException(springException);
				}
			}
			return new InvalidConfigurationException(errorMsg, springException);
		}
		else if (springException instanceof BeanDefinitionStoreException)
		{
			// A configuration error raised during parsing, such as an unresolved placeholder,
			// already has a user-facing message, so it is kept without the caller prefix.
			if (springException.getCause() instanceof InvalidConfigurationException)
			{
				return new InvalidConfigurationException(
						springException.getCause().getMessage(),
						springException);
			}
			else
			{
				return new InvalidConfigurationException(
						callingClass + " configuration is invalid: "+springException.getMessage(),
						springException);
			}
		}
		else
		{
			// Any other exception type is not a configuration problem and is propagated unchanged.
			throw ExceptionUtil.propagateException(springException);
		}
	}
}
