package com.raldemex.net.httpserver.management.impl;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class GenericComponentManagementServerImpl implements GenericComponentManagement
{
	private static final Logger LOGGER = Logger.getLogger(GenericComponentManagementServerImpl.class);
	private final String componentName;
	private final String componentType;
	private final int port;
	private final long startTime = System.currentTimeMillis();
	private final long pid;

	/** 
	 * @param componentName the name of this component, in any format of our choice
	 * @param componentType a string identifying the type of component being managed, in any format of our choice
	 * @param port which port is used to expose the HTTP service
	 * @param cmdLineArgs the command line arguments this component was started with
	 */
	public GenericComponentManagementServerImpl(String componentName, String componentType, int port, String[] cmdLineArgs)
	{
		this.componentName = componentName;
		this.componentType = componentType;
		this.port = port;
		
		// Stays 0 when the pid cannot be parsed, so getPID() returns 0 rather than throwing.
		long pid = 0;
		try {
			// Takes the digits before '@' in the runtime name, e.g. "12345@host" gives 12345; this
			// form is not guaranteed by every JVM, so any parse or split failure is only logged.
			pid = Long.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		} catch (Exception e) {
			LOGGER.warn("Failed to get pid of this Java process: "+e);
		}
		this.pid = pid;
		
		// always implemented
		registerInfoCategory("categories", new ManagementInfoProvider() {
			@Override public List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo()
					throws GenericComponentManagementException
			{
				List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> result = new ArrayList<>();
				// infoCategories is assigned by a field initializer, which runs before this
				// constructor body, so it is already non-null here.
				for (String k: CollectionUtil.sortedList(infoCategories.keySet()))
					result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl("", k));
				return result;
			}
		});
		// Reports the arguments in their original order, one tuple per argument with an empty
		// name; cmdLineArgs is captured by reference and must not be null when queried.
		registerInfoCategory("argv", new ManagementInfoProvider() {
			@Override public List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo()
					throws GenericComponentManagementException
			{
				List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> result = new ArrayList<>();
				for (String arg: cmdLineArgs)
					result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl("", arg));
				return result;
			}
		});
		registerInfoCategory("envp", new ManagementInfoProvider() {
			@Override public List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo()
					throws GenericComponentManagementException
			{
				List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> result = new ArrayList<>();
				// Environment entries are sorted by key so repeated queries give a stable order.
				for (Map.Entry<String, String> entry: CollectionUtil.sortedMapEntrySet(System.getenv().entrySet())) {
					// Any variable whose key contains credential, password or passwd, in any case,
					// keeps its key but has its value replaced by "<redacted>".
					if (entry.getKey().toLowerCase().contains("credential") || entry.getKey().toLowerCase().contains("password") || entry.getKey().toLowerCase().contains("passwd")) {
						result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl(
							entry.getKey(), "<redacted>"));
					} else {
						result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl(
							entry.getKey(), entry.getValue()));
					}
				}
				return result;
			}
		});
		// Values are read per key at query time, so properties changed after startup show their
		// current value.
		registerInfoCategory("sysprop", new ManagementInfoProvider() {
			@Override public List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> getInfo()
					throws GenericComponentManagementException
			{
				List<GenericComponentManagementClient.GenericComponentInfoTupleImpl> result = new ArrayList<>();
				for (String k: CollectionUtil.sortedList(System.getProperties().stringPropertyNames())) {
					// Same key rule as envp: matching properties keep their key but show "<redacted>".
					if (k.toLowerCase().contains("credential") || k.toLowerCase().contains("password") || k.toLowerCase().contains("passwd")) {
						result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl(
								k, "<redacted>"));
					} else {
						result.add(new GenericComponentManagementClient.GenericComponentInfoTupleImpl(
								k, System.getProperty(k)));
					}
				}
				return result;
			}
		});

		// Built-in doRequest type "jstack"; the first argument, if any, is passed to the stack
		// trace helper, otherwise an empty string.
		registerRequestHandler(new ManagementRequestImpl("jstack") {
			@Override public String doRequest(String[] args) throws GenericComponentManagementException
			{
				return JVMUtil.getStackTraceString(args.length == 0 ? "" : args[0]);
			}
		});
	}
	
	/**
	 * Keyed by request type; registering the same type again replaces the earlier handler,
	 * including the built-in "jstack".
	 */
	private final Map<String, ManagementRequestImpl> requests = new HashMap<>();

	/**
	 * Keyed by category name; a later registration under an existing name replaces the earlier
	 * provider. Neither map is synchronized, so registration should finish before requests are
	 * served.
	 */
	private final Map<String, ManagementInfoProvider> infoCategories = new HashMap<>();

	private ManagementShutdownImpl shutdownImpl;
	private ManagementConnectionImpl connectionImpl;
	private ManagementLogLevelImpl logLevelImpl;

	/** Register an implementation of {@link GenericComponentManagement#getLogLevel()} and {@link GenericComponentManagement#setLogLevel(GenericComponentLogLevel)}. 
	 * Without this, management log level queries and changes will not work.
	 * 
	 * @param impl
	 * @return this object
	 */
	public GenericComponentManagementServerImpl registerLogLevelHandler(ManagementLogLevelImpl impl) {
		logLevelImpl = impl;
		return this;
	}

	/** Register an implementation of {@link GenericComponentManagement#getConnections()}. 
	 * Without this, getConnections will not be available via management.
	 * 
	 * @param impl
	 * @return this object
	 */
	public GenericComponentManagementServerImpl registerConnectionHandler(ManagementConnectionImpl impl) {
		connectionImpl = impl;
		return this;
	}

	/** Register an implementation of {@link GenericComponentManagement#shutdown(String)}. 
	 * Without this, a request to shut down this component via management will fail.
	 * 
	 * @param impl
	 * @return this object
	 */
	public GenericComponentManagementServerImpl registerShutdownHandler(ManagementShutdownImpl impl) {
		shutdownImpl = impl;
		return this;
	}
	
	/**
	 * Register an additional custom request type for {@link GenericComponentManagement#doRequest(String, String[])}. 
	 * 
	 * See {@link GenericComponentManagement} for details.
	 * 
	 * @return this object (so that multiple impls can be chained together)
	 */
	public GenericComponentManagementServerImpl registerRequestHandler(ManagementRequestImpl impl) {
		// The handler's own request type is the key, so the type must be fixed before
		// registration.
		requests.put(impl.getRequestType(), impl);
		return this;
	}
	/**
	 * Register an additional custom request type for {@link GenericComponentManagement#getInfo(String)}. 
	 * 
	 * If you wish to return a name/value map, you can use {@link ManagementInfoMapProvider} to make 
	 * implementation easier.
	 * 
	 * @return this object (so that multiple impls can be chained together)
	 */
	public GenericComponentManagementServerImpl registerInfoCategory(String category, ManagementInfoProvider impl) {
		infoCategories.put(category, impl);
		return this;
	}

	/**
	 * Trigger a graceful shutdown of the component. 
	 *
	 */	
	@Override public void shutdown(String why) throws GenericComponentManagementException
	{
		// An unregistered shutdown handler is reported as HTTP 501 rather than a generic failure.
		if (shutdownImpl==null) throw new InvalidRequestException("Not implemented", 501, "Not Implemented");
		shutdownImpl.shutdown(why);
	}
	
	/** Simple health-check method.
	 */
	@Override public boolean deepPing() throws GenericComponentManagementException {
		// Always reports healthy; reaching this method is the only check made.
		return true;
	}

	/**
	 * Simple ping method that immediately returns. Not normally recommended for production use, 
	 * as it doesn't give an indication of whether the 
	 * component is really healthy - e.g. it could be deadlocked.  Consider {@link #deepPing()} or 
	 * {@link #getInfo(String)} instead.
	 * 
	 */
	@Override public void ping() throws GenericComponentManagementException {
	}
	
	/**
	 * Find out the operating system PID of this component's process.
	 * 
	 */
	@Override public long getPID() throws GenericComponentManagementException { return pid; }

	/**
	 * This operation is not supported by this component.
	 *
	 */
	public boolean disconnectReceiverByComponentId(
			ComponentIDTuple id, String why)
			throws GenericComponentManagementException
	{
		throw new GenericComponentManagementException("Operation not supported for this component type");
	}

	/**
	 * This operation is not supported by this component.
	 *
	 */
	public boolean disconnectSenderByComponentId(
			ComponentIDTuple id, String why)
			throws GenericComponentManagementException
	{
		throw new GenericComponentManagementException("Operation not supported for this component type");
	}
	
	/**
	 * Find out the name given to this component. 
	 * 
	 */
	@Override public String getName() throws GenericComponentManagementException  { return componentName; }

	/**
	 * Find out the component type. 
	 * 
	 */
	@Override public String getType() throws GenericComponentManagementException { return componentType; }

	/**
	 * Find out the number of milliseconds since this component started.
	 * 
	 */
	@Override public int getUptime() throws GenericComponentManagementException
	{
		// Elapsed time in milliseconds is cast to int, so it wraps after about 24.8 days (2^31 ms)
		// and can turn negative.
		return (int)(System.currentTimeMillis()-startTime);
	}

	/**
	 * Find out the amount of memory committed for this component's JVM (in MB).
	 * 
	 */
	@Override public float getVMemory() throws GenericComponentManagementException
	{
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Committed heap plus non-heap bytes converted to MB, e.g. 268435456 + 67108864 bytes
		// gives 320.0.
		return (memoryBean.getHeapMemoryUsage().getCommitted() + memoryBean.getNonHeapMemoryUsage().getCommitted())/(float)1024/(float)1024;
	}

	/**
	 * Find out the amount of memory that this component is using (in MB).
	 * 
	 */
	@Override public float getPMemory() throws GenericComponentManagementException
	{
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Same conversion as getVMemory but using bytes in use rather than committed.
		return (memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed())/(float)1024/(float)1024;
	}
	
	@Override public long getPhysicalId() throws GenericComponentManagementException { return 0; }
	@Override public long getLogicalId() throws GenericComponentManagementException { return 0; }

	/**
	 * Get the current server logging level.
	 * 
	 * @return the current server logging level
	 */
	@Override public GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException
	{
		if (logLevelImpl==null) throw new InvalidRequestException("Not implemented", 501, "Not Implemented");
		return logLevelImpl.getLogLevel();
	}

	/**
	 * Change the server logging level. This can be useful when debugging process 
	 * issues and/or as a deployment option. Note that this option does not 
	 * persist between server restarts.
	 * 
	 * @param logLevel log level controlling what is logged
	 */
	@Override public void setLogLevel(GenericComponentLogLevel logLevel)
			throws GenericComponentManagementException
	{
		if (logLevelImpl==null) throw new InvalidRequestException("Not implemented", 501, "Not Implemented");
		// Logged at crit so that the change is recorded whatever level is currently active.
		LOGGER.crit("Changing log level to "+logLevel+" due to management request");
		logLevelImpl.setLogLevel(logLevel);
	}
	
	@Override public String getComponentVersion() throws GenericComponentManagementException
	{
		return "10.7.2.2.394180";
	}
	@Override public String getProductVersion() throws GenericComponentManagementException
	{
		return "10.7.2.2.394180";
	}
	@Override public String getBuildNumber()
			throws GenericComponentManagementException {
		return "rel/10.7.2.x@394180";
	}
	
	@Override public String getBuildPlatform()
			throws GenericComponentManagementException
	{
		return System.getProperty("os.arch")+"/"+System.getProperty("os.name");
	}
	
	@Override public String getHostname() throws GenericComponentManagementException {
		try {
			// Uses the canonical name, which may involve a DNS lookup and so can be slow.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new GenericComponentManagementException("Failed to get hostname: "+e, e);
		}
	}
	@Override public String getUsername() throws GenericComponentManagementException {
		// Falls back to "unknown" when the property is absent.
		return System.getProperty("user.name", "unknown");
	}
	@Override public String getCurrentDirectory() throws GenericComponentManagementException {
		return System.getProperty("user.dir", "unknown");
	}

	@Override public int getRemotePort() throws GenericComponentManagementException {
		return port;
	}

	@Override
	public String doRequest(String type, String[] args) throws GenericComponentManagementException
	{
		ManagementRequestImpl impl = requests.get(type);
		// An unknown request type is reported as HTTP 400, while an unknown info category below is
		// reported as 404.
		if (impl == null) throw new InvalidRequestException("Unsupported request type for this component: '"+type+"'", 400,"Bad request");
		return impl.doRequest(args);
	}
	
	@Override
	public GenericComponentInfo getInfo(String category) throws GenericComponentManagementException {
		ManagementInfoProvider  impl = infoCategories.get(category);
		if (impl == null) throw new InvalidRequestException("Unsupported info category type for this component: '"+category+"'; see /info/categories for a list of supported categories", 404,"Not Found");
		// The provider's list is wrapped with the category name; the provider is called anew on
		// every request.
		return new GenericComponentManagementClient.GenericComponentInfoImpl(category, impl.getInfo());
	}
	
	@Override
	public GenericComponentConnectionSet getConnections() throws GenericComponentManagementException {
		if (connectionImpl == null) throw new InvalidRequestException("Not implemented", 501, "Not Implemented");
		// Senders and receivers are fetched once, so the returned set is a snapshot taken at call
		// time.
		final java.util.List<GenericComponentSender> senders = connectionImpl.getSenders();
		final java.util.List<GenericComponentReceiver> receivers = connectionImpl.getReceivers(); 
		return new GenericComponentConnectionSet() {
			@Override public java.util.List<GenericComponentSender> getSenders() {
				return senders;
			}
			@Override public java.util.List<GenericComponentReceiver> getReceivers() {
				return receivers;
			}
		};
	}
}
