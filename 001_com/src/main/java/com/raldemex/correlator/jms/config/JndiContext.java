package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.AuthenticationInfo;
import com.raldemex.correlator.jms.config.api.AuthenticationInfoProvider;
import com.raldemex.correlator.jms.config.api.JmsClassLoaderAware;
import com.raldemex.correlator.jms.runtime.JndiContextFailedException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;
import com.raldemex.util.TimeHelper;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InsufficientResourcesException;
import javax.naming.LimitExceededException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Creates the JNDI initial context for looking up queues, connection factories etc. 
 * Access to the context is synchronized, so an instance may be shared. 
 */
public class JndiContext implements DisposableBean, JmsClassLoaderAware {
	private static final Logger LOGGER = Logger.getLogger(JndiContext.class);
	
	private AuthenticationInfoProvider jndiAuthentication = new AuthenticationProperties();
	/**
	 * Details of JNDI authentication, if required. 
	 * <br>
	 * The AuthenticationProperties default may be replaced by any other AuthenticationInfoProvider implementation.
	 */
	public AuthenticationInfoProvider getJndiAuthentication() {
		return jndiAuthentication;
	}
	public void setJndiAuthentication(AuthenticationInfoProvider jndiAuthentication) {
		this.jndiAuthentication = jndiAuthentication;
	}
	
	private Properties environment;
	/**
	 * The properties to define the JNDI environment. Setting this enables the JNDI context. 
	 * <p>
	 * Keys beginning with "Context." are mapped to the value of the corresponding javax.naming.Context constant. 
	 * Credentials should be provided via the jndiAuthentication property rather than here.  
	 */
	public Properties getEnvironment() {
		return environment;
	}
	public void setEnvironment(Properties environment) {
		this.environment = environment;
		// Supplying any environment, even an empty one, is what enables JNDI; without it every
		// lookup fails with ConfigurationException.
		this.isEnabled = true;
	}
	
    
	private int autoResetIntervalSecs = 0;
	/**
	 * Optional. If greater than zero, the JNDI context is closed and re-created once it is older than this number of seconds. 
	 */
	public int getAutoResetIntervalSecs() {
		return autoResetIntervalSecs;
	}
	public void setAutoResetIntervalSecs(int val) {
		this.autoResetIntervalSecs = val;
	}
	
	private ClassLoader jmsClassLoader;
	public void setJmsClassLoader(ClassLoader jmsClassLoader) {
		this.jmsClassLoader = jmsClassLoader;
	}
	public ClassLoader getJmsClassLoader() {
		return jmsClassLoader;
	}
	
	protected final Object fieldsLock = new Object() {}; 
	private boolean isDestroying = false;
	
	@Override
	public void destroy() { 
		// isDestroying is set before closing so getContext cannot re-create the context
		// afterwards.
		synchronized (fieldsLock) {
			this.isDestroying = true; 
			closeContext();
		}
	}
	
	/**
	 * Set the context-classloader to one which can be used to load JNDI resources; you should do this 
	 * before creating other JMS (or other) resources which require Java class loading. Subsequent calls 
	 * to lookup() will not work unless it has been called in the same thread. 
	 * (But if you get this wrong we have assert checks to help find the problem).
	 */
	public void initContextClassLoader() {
		// Does nothing when JNDI is disabled or no JMS classloader was supplied.
		if (getJmsClassLoader()!=null && isEnabled()) {
			Thread.currentThread().setContextClassLoader(getJmsClassLoader());
			assert LogFactory.getLog(JndiContext.class).isDebugEnabled() == Logger.getLogger(JndiContext.class).debugEnabled();
		}
	}
	
	private Context context;
	private String loggedEnvironment = null;
	private boolean isEnabled = false;
	public boolean isEnabled() { 
		return isEnabled; 
	}
	
	private long generation = 0;
	private long contextCreationTime;
	private final TimeHelper time = TimeHelper.getInstance(); 
	
	/**
	 * Looks up an object in JNDI and casts it to the requested type. 
	 * <p>
	 * When used for looking up JMS resources, threads calling this method must have called
	 * {@link #initContextClassLoader()}, or lookup calls may fail, particularly if throwing 
	 * class-not-found exceptions.
	 * 
	 * @param name The JNDI name of the object
	 * @param requiredType The type to cast to
	 * @throws JndiContextFailedException when the context cannot be created; this exception wraps 
	 * 	the NamingException which caused it to fail.  
	 * @throws NamingException if the object cannot be found (or is not an instance of the required type) 
	 * 	or some other fatal naming error occurs.
	 * @param <T> the type of the requiredType parameter, i.e. the type of object to lookup via JNDI. 
	 */
	public <T> T lookup(Class<T> requiredType, String name) throws NamingException, JndiContextFailedException {
		// convenient check to avoid looking up objects in the wrong classloader which might cause odd problems later
		assert jmsClassLoader==null || Thread.currentThread().getContextClassLoader() == jmsClassLoader || !isEnabled();  
		// Null or empty names fail fast without touching the context.
		if (StringUtil.isEmptyString(name))
			throw new NameNotFoundException("Cannot lookup JNDI object of type "+requiredType.getName()+" because JNDI name is empty");
		synchronized (fieldsLock) {
			Context c;
			try  {
				c = getContext();
			} catch (NamingException e) {
				// When disabled, the plain ConfigurationException is rethrown, since re-creating
				// the context would not help.
				if (!isEnabled()) throw e; // lookup will fail simply because JNDI is disabled. 
				else throw new JndiContextFailedException(e);
			}
			Object result;

			if (LOGGER.debugEnabled()) LOGGER.debug("Looking up JNDI object '"+name+"' of type "+requiredType.getName() +"");
			try { 
				result = c.lookup(name);
			} catch (NameNotFoundException e) {
				// keep the original exception if its message already names the object
				if (String.valueOf(e.getMessage()).contains(name)) 
					throw e;

				NamingException ne = new NameNotFoundException("JNDI object '"+name+"' not found: "+ExceptionUtil.getMessageFromException(e));
				ne.setRootCause(e);
				throw ne;
			} catch (NamingException e) {
				// Only communication-type failures reset the context and become
				// JndiContextFailedException, so callers can retry with a fresh context; other
				// naming errors propagate as they are.
				if (isCommunicationException(e)) {
					LOGGER.info("Closing JNDI context in response to communications error while performing lookup for '"+name+"' (in case JNDI context is in a bad state): "+e.toString() );
					resetContext();
					throw new JndiContextFailedException(e);
				} else {
					// could be permission denied, or some other permanent failure
					throw e;
				}
			}

			if (result==null) throw new NameNotFoundException("JNDI object '"+name+"' not found: JNDI implementation returned null");
			// A wrong type resets the context as well, in case it is in a bad state, before
			// reporting not found.
			if (!requiredType.isInstance(result)) {
				resetContext();
				throw new NameNotFoundException("JNDI object '"+name+"' was of type "+result.getClass().getName()+" instead of required type "+requiredType.getName());
			} 
			return requiredType.cast(result);
		}
	}
	
	/** Ensures a context is available and returns its generation, which changes each time the context is re-created.
	 * @throws NamingException if JNDI connectivity fails
	 */
	public long checkJndiConnectivity() throws NamingException {
		synchronized (fieldsLock) {
			getContext();
			return this.generation;
		}
	}

	/**
	 * Resets the JNDI context. This will close the previous JNDI context if it existed, 
	 * so that next time the JNDI context is requested it will be created again. 
	 */
	public void resetContext() {
		LOGGER.debug("Resetting JNDI context");
		closeContext();
	}

	/**
	 * Returns the JNDI environment Properties object or null if both the configured environment and authentication info are null
	 */
	static Properties createJndiEnvironment(Properties environment, AuthenticationInfo auth) throws NamingException {
		Properties env; 
		if (environment == null && auth==null) { 
			// if the user has not configured properties and is not using authentication info we can default to using null for simplicity
			env = null;
		} else {
			env = new Properties();
			if (environment!=null) for (Object o : environment.keySet()) {
				String key = String.valueOf(o);
				String value = environment.getProperty(key);

				if (key.startsWith("Context.")) {
					// map keys such as Context.PROVIDER_URL to the value of the javax.naming.Context constant
					try {
						key = (String)Context.class.getField(key.substring("Context.".length())).get(null);
					} catch (Exception e) { 
						NamingException ne = new NoInitialContextException("Unknown JNDI Context field: '"+key+"'");
						ne.initCause(e);
						throw ne;
					}
				}
				env.setProperty(key, StringUtil.makeNonNullString(value));
			}
			
			if (auth!=null) { 
				// Credentials are set only if a username or password is non-empty; a missing half
				// is then sent as a non-null string.
				if (!StringUtil.isEmptyString(auth.getUsername()) || !StringUtil.isEmptyString(auth.getPassword())) {
					env.setProperty(Context.SECURITY_PRINCIPAL, StringUtil.makeNonNullString(auth.getUsername()));
					env.setProperty(Context.SECURITY_CREDENTIALS, StringUtil.makeNonNullString(auth.getPassword()));
				}
			}
		}
		return env;
	}


	/** Returns a properly formatted string describing a JNDI environment, without leaking credentials into logs. */ 
	static String getStringForJndiEnv(Properties env) {
		if (env == null) return "<no JNDI environment specified>";
		StringBuilder sb = new StringBuilder();
		ArrayList<Object> keys = new ArrayList<Object>(env.keySet());
		Collections.sort(keys, Collator.getInstance(Locale.US));
		for (Object o : keys) {
			String key = String.valueOf(o);
			String value = "'"+env.getProperty(key)+"'";
			// Non-empty values whose key contains "credentials" or "password" are masked; the
			// match is case-sensitive, so Context.SECURITY_CREDENTIALS is matched by its
			// lower-case value.
			if ((key.contains("credentials") || key.contains("password")) && !StringUtil.isEmptyString(env.getProperty(key))) value = "<credentials>";
			sb.append("\n\t"+key+" = "+value);
		}
		// An environment with no keys gives an empty builder and this message.
		if (sb.length()==0) return "<empty JNDI environment specified>";
		return sb.toString();
	}

	/** Returns the context to use for lookups, creating it if necessary. 
	 * @throws NamingException if no JNDI context is available or it cannot be created
	 */
	protected Context getContext() throws NamingException {
		synchronized (fieldsLock) {
			if (isDestroying) {
				// ensure we don't recreate the context after destroy() has been called
				throw new ServiceUnavailableException("The JNDI context is being shutdown so new lookups are not possible");
			}
			if (!isEnabled()) {
				// no JNDI environment has been configured
				throw new ConfigurationException("The JNDI context environment has not been configured");
			}

			if (context==null) {
				// Creating the context on a thread with the wrong classloader would fix the wrong
				// loader for later lookups, so it is refused.
				if (this.jmsClassLoader!=null && Thread.currentThread().getContextClassLoader() != this.jmsClassLoader) { 
					throw new RuntimeException("Cannot initialize JNDI context because calling thread has not called initContextClassLoader");
				}
				LOGGER.debug("Getting authentication info for JNDI");
				AuthenticationInfo auth;
				try {
					auth = getJndiAuthentication() == null ? null : getJndiAuthentication().getAuthenticationInfo();
				} catch (Exception e) {
					// Wrap the exception from the jndiAuthentication class in a NamingException so it can be handled consistently with other JNDI errors
					NamingException ne = new NoInitialContextException("Failed to get authentication information needed for JNDI: "+ExceptionUtil.getMessageFromException(e));
					ne.setRootCause(e);
					throw ne;
				}

				Properties env = createJndiEnvironment(environment, auth);

				// avoid repeatedly logging if the JNDI environment has not changed
				String s = getStringForJndiEnv(env);
				if (!s.equals(loggedEnvironment)) {
					loggedEnvironment = s;
					LOGGER.info("Initializing JNDI context with environment: "+s);
					// if JNDI problems arise it's helpful to know which classloader was used for lookups
					LOGGER.debug("Context class loader is: "+Thread.currentThread().getContextClassLoader() 
							+" (current classloader is: "+this.getClass().getClassLoader()
							+"; system classloader is: "+ClassLoader.getSystemClassLoader()+")");
				}
				InitialContext ctx = new InitialContext(env);
				// Called on the new context before it is stored, so a failure here leaves context
				// null and generation unchanged.
				ctx.getEnvironment();
				context = ctx;

				// Generation only grows after a successful creation; checkJndiConnectivity callers
				// compare it to spot re-creation.
				generation++;
				contextCreationTime = time.currentTimeMillis();
				LOGGER.info("JNDI context successfully initialized using '"+env.getProperty(Context.INITIAL_CONTEXT_FACTORY)+"'");
			} else {
				// Age is compared in milliseconds; e.g. autoResetIntervalSecs=300 re-creates the
				// context on the first call made more than 300000 ms after creation. The int
				// multiply overflows for intervals above about 2147483 seconds.
				if (getAutoResetIntervalSecs() > 0 && (time.currentTimeMillis() - contextCreationTime) > getAutoResetIntervalSecs()*1000) {
					// Close the context once it gets beyond the reset interval; it is then re-created
					LOGGER.info("JNDI context will be closed and re-created due to autoResetIntervalSecs setting (age of previous JNDI context  "+((time.currentTimeMillis() - contextCreationTime)/1000)+" seconds)");
					resetContext();
					// The recursion goes at most one level deep, since context is null after the
					// reset.
					return getContext();
				}
			}
			return context;
		}
	}


	/**
	 * Close the context, if it has been created. Future calls to lookup will create it again. 
	 */
	protected void closeContext() {
		synchronized (fieldsLock) {
			if (context!=null) {
				try {
					LOGGER.debug("Closing JNDI context");
					context.close();
				} catch (Exception e) {
					LOGGER.warnWithDebugStackTrace("Failed to cleanly close JNDI context: ", e);
				}
				// Cleared even if close failed, so the next call always builds a fresh context.
				context = null;
			}
		}
	}
	
	/**
	 * Returns true if this exception is a JNDI error of the kind 
	 * which might mean the JNDI provider no longer works and the context needs to be reset. 
	 * <p>
	 * This checks for an IOException cause, for the configured exception classes, and for 
	 * " timed out" in the exception string (unless that check is disabled).  
	 */
	private boolean isCommunicationException(NamingException ex)
	{
		// NameNotFoundException may occur simply due to mis-configuration of the JNDI name
		if (ex instanceof NameNotFoundException) return false;
		
		if (ex.getCause() instanceof IOException) return true;

		for (Class<?> c: JNDI_COMMUNICATION_EXCEPTION_CLASSES)
			if (c.isInstance(ex))
				return true;

		if (!JNDI_COMMUNICATION_EXCEPTION_DISABLE_TIMEOUT_SUBSTRING_CHECK && ex.toString().contains(" timed out")) 
			return true;

		return false;
	}
	
	/**
	 * Instance fields read from system properties once per object construction.
	 */
	private final boolean JNDI_COMMUNICATION_EXCEPTION_DISABLE_TIMEOUT_SUBSTRING_CHECK = Boolean.getBoolean(JndiContext.class.getName()+".JNDI_COMMUNICATION_EXCEPTION_DISABLE_TIMEOUT_SUBSTRING_CHECK");
	private final Class<?> [] JNDI_COMMUNICATION_EXCEPTION_CLASSES; 
	{ 
		// The comma-separated list of exception class names may be overridden with a system property
		String[] names = System.getProperty(JndiContext.class.getName()+".JNDI_COMMUNICATION_EXCEPTION_CLASSES", 
				CommunicationException.class.getName() + "," +
				ConfigurationException.class.getName() + "," +
				InsufficientResourcesException.class.getName() + "," +
				LimitExceededException.class.getName() + "," +
				NoInitialContextException.class.getName() + "," +
				ServiceUnavailableException.class.getName()).split(",");
		JNDI_COMMUNICATION_EXCEPTION_CLASSES = new Class<?>[names.length];
		for (int i=0; i<names.length; i++) {
			try {
				// load at construction so invalid configuration is reported early
				JNDI_COMMUNICATION_EXCEPTION_CLASSES[i] = this.getClass().getClassLoader().loadClass(names[i]);
			} catch (ClassNotFoundException e) {
				// An unloadable configured class name makes the constructor fail.
				ExceptionUtil.propagateException(e);
			}
		}
	}
	
}
