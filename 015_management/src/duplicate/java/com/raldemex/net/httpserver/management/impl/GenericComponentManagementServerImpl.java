/*
 * Answers management queries for a Java component from its own JVM and from pluggable parts. Fixed
 * version strings and MXBean readings are returned directly, while info and custom requests are
 * looked up by name in two maps of providers. The constructor fills both maps with built-in
 * entries. The register methods return this so calls can be chained, and they add or replace map
 * entries or set the shutdown, connection and log-level delegates. Shutdown and connection queries
 * made without a delegate raise InvalidRequestException with 501, an unknown request type raises
 * it with 400, and an unknown category raises it with 404.
 */
package com.raldemex.net.httpserver.management.impl;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient.GenericComponentInfoImpl;
import com.raldemex.net.internal.GenericComponentManagementClient.GenericComponentInfoTupleImpl;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

/** Implementation of the GenericComponentManagement interface that can be used for simple, custom handling. Implementations are encouraged to subclass this (or not) depending on how much configuration is required. */
public class GenericComponentManagementServerImpl implements GenericComponentManagement {
	private static final Logger LOGGER = Logger.getLogger(GenericComponentManagementServerImpl.class);
	
	private final String componentName, componentType;
	private final int port;
	/**
	 * cmdLineArgs is kept by the argv provider and read each time that category is queried, so it
	 * must not be null.
	 */
	public GenericComponentManagementServerImpl(String componentName, String componentType, int port, final String[] cmdLineArgs) {
		startTime = System.currentTimeMillis();
		this.componentName = componentName;
		this.componentType = componentType;
		this.port = port;

		// pid stays 0 when the runtime name cannot be parsed, e.g. a name with no number before
		// '@' makes Long.valueOf throw, and the failure is only logged.
		long pid = 0;
		try {
			// the runtime name is usually of the form pid@hostname
			 pid = Long.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		} catch (Exception e) {
			LOGGER.warn("Failed to get pid of this Java process: "+e);
		}
		this.pid = pid;

		// This provider reads infoCategories when it is queried, not now, so categories registered
		// after construction are listed too, sorted by name. The map is already usable here
		// because field initializers run before the constructor body.
		registerInfoCategory("categories", new ManagementInfoProvider() {
			@Override
			public List<GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException {
				List<GenericComponentInfoTupleImpl> r = new ArrayList<GenericComponentInfoTupleImpl>();
				for (String k : CollectionUtil.sortedList(infoCategories.keySet())) {
					r.add(new GenericComponentInfoTupleImpl("", k));
				}
				return r;
			}
		});
		registerInfoCategory("argv", new ManagementInfoProvider() {
			@Override
			public List<GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException {
				ArrayList<GenericComponentInfoTupleImpl> r = new ArrayList<GenericComponentInfoTupleImpl>();
				// Adds one tuple per argument with an empty key, in command-line order.
				for (String arg : cmdLineArgs) {
					r.add(new GenericComponentInfoTupleImpl("", arg));
				}
				return r;
			}
		});

		registerInfoCategory("envp", new ManagementInfoProvider() {
			@Override
			public List<GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException {
				ArrayList<GenericComponentInfoTupleImpl> r = new ArrayList<GenericComponentInfoTupleImpl>();
				for (Entry<String, String> v : CollectionUtil.sortedMapEntrySet(System.getenv().entrySet())) {
					// Any variable whose name contains credential, password or passwd, in any
					// case, has its value replaced by <redacted>. System properties are
					// filtered in the same way.
					if (v.getKey().toLowerCase().contains("credential") || v.getKey().toLowerCase().contains("password")
							|| v.getKey().toLowerCase().contains("passwd")) {
						r.add(new GenericComponentInfoTupleImpl(v.getKey(), "<redacted>"));
					} else {
						r.add(new GenericComponentInfoTupleImpl(v.getKey(), v.getValue()));
					}
				}
				return r;
			}
		});
		registerInfoCategory("sysprop", new ManagementInfoProvider() {
			@Override
			public List<GenericComponentInfoTupleImpl> getInfo() throws GenericComponentManagementException {
				ArrayList<GenericComponentInfoTupleImpl> r = new ArrayList<GenericComponentInfoTupleImpl>();
				// stringPropertyNames covers only properties whose key and value are both strings.
				for (String k : CollectionUtil.sortedList(System.getProperties().stringPropertyNames())) {
					if (k.toLowerCase().contains("credential") || k.toLowerCase().contains("password")
							|| k.toLowerCase().contains("passwd")) {
						r.add(new GenericComponentInfoTupleImpl(k, "<redacted>"));
					} else {
						r.add(new GenericComponentInfoTupleImpl(k, System.getProperty(k)));
					}
				}
				return r;
			}
		});
		registerRequestHandler(new ManagementRequestImpl("jstack") {
			@Override
			public String doRequest(String[] args) throws GenericComponentManagementException {
				// With no arguments, an empty string is passed to the stack-trace helper.
				return JVMUtil.getStackTraceString(args.length==0 ? "" : args[0]);
			}
		});
	}
	
	/**
	 * Keyed by request type and read by doRequest. A second registration under the same key
	 * replaces the first, and the same holds for infoCategories, which getInfo reads.
	 */
	private final Map<String, ManagementRequestImpl> requests = new HashMap<String, ManagementRequestImpl>();
	private final Map<String, ManagementInfoProvider> infoCategories = new HashMap<String, ManagementInfoProvider>();
	/**
	 * Set once in the constructor and used by getUptime.
	 */
	private final long startTime;
	private final long pid;
	private ManagementShutdownImpl shutdownImpl;
	private ManagementConnectionImpl connectionImpl;
	private ManagementLogLevelImpl logLevelImpl;

	public GenericComponentManagementServerImpl registerLogLevelHandler(ManagementLogLevelImpl impl) {
		this.logLevelImpl = impl;
		return this;
	}
	
	public GenericComponentManagementServerImpl registerConnectionHandler(ManagementConnectionImpl impl) {
		this.connectionImpl = impl;
		return this;
	}
	public GenericComponentManagementServerImpl registerShutdownHandler(ManagementShutdownImpl impl) {
		this.shutdownImpl = impl;
		return this;
	}
	public GenericComponentManagementServerImpl registerRequestHandler(ManagementRequestImpl impl) {
		this.requests.put(impl.getRequestType(), impl);
		return this;
	}
	public GenericComponentManagementServerImpl registerInfoCategory(String category, ManagementInfoProvider impl) {
		this.infoCategories.put(category, impl);
		return this;
	}
	@Override
	public void shutdown(String why) throws GenericComponentManagementException {
		// Without a registered shutdown delegate, this reports 501 Not Implemented.
		if (shutdownImpl==null) throw new InvalidRequestException("Not implemented", HttpURLConnection.HTTP_NOT_IMPLEMENTED, "Not Implemented");
		shutdownImpl.shutdown(why);
	}

	@Override
	public boolean deepPing() throws GenericComponentManagementException {
		// Reports healthy without checking anything; ping likewise does nothing.
		return true;
	}

	@Override
	public void ping() throws GenericComponentManagementException {
	}

	@Override
	public long getPID() throws GenericComponentManagementException {
		return pid;
	}
	
	/**
	 * Disconnection by component id is refused for every id, for both receivers and senders.
	 */
	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException {
		throw new GenericComponentManagementException("Operation not supported for this component type");
	}
	
	public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException {
		throw new GenericComponentManagementException("Operation not supported for this component type");
	}

	@Override
	public String getName() throws GenericComponentManagementException {
		return componentName;
	}

	@Override
	public String getType() throws GenericComponentManagementException {
		return componentType;
	}

	@Override
	public int getUptime() throws GenericComponentManagementException {
		// Gives the milliseconds elapsed since construction, narrowed to int.
		return (int)(System.currentTimeMillis()-startTime);
	}

	@Override
	public float getVMemory() throws GenericComponentManagementException {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Adds committed heap and non-heap bytes and converts them to MiB, e.g. 268435456 +
		// 33554432 bytes gives 288.0.
		return (memoryBean.getHeapMemoryUsage().getCommitted() + memoryBean.getNonHeapMemoryUsage().getCommitted()) / 1024.0f / 1024.0f;
	}

	@Override
	public float getPMemory() throws GenericComponentManagementException {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Uses the same conversion on bytes actually in use rather than committed.
		return (memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed()) / 1024.0f / 1024.0f;
	}

	@Override
	public long getPhysicalId() throws GenericComponentManagementException {
		// No physical or logical ids are tracked, so both report 0.
		return 0;
	}

	@Override
	public long getLogicalId() throws GenericComponentManagementException {
		return 0;
	}

	@Override
	public GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException {
		return logLevelImpl.getLogLevel();
	}

	@Override
	public void setLogLevel(GenericComponentLogLevel logLevel) throws GenericComponentManagementException {
		// The change is logged before it is passed to the registered log-level delegate.
		LOGGER.crit("Changing log level to "+logLevel+" due to management request");
		logLevelImpl.setLogLevel(logLevel);
	}

	@Override
	public String getComponentVersion() throws GenericComponentManagementException {
		return "10.5.4.1.386484";
	}

	@Override
	public String getProductVersion() throws GenericComponentManagementException {
		return "10.5.4.1.386484";
	}

	@Override
	public String getBuildNumber() throws GenericComponentManagementException {
		return "rel/10.5.4.x@386484";
	}

	@Override
	public String getBuildPlatform() throws GenericComponentManagementException {
		// Gives e.g. amd64/Linux when os.arch is amd64 and os.name is Linux.
		return System.getProperty("os.arch")+"/"+System.getProperty("os.name");
	}

	@Override
	public String getHostname() throws GenericComponentManagementException {
		try {
			// A failure to resolve the local host is rethrown as a
			// GenericComponentManagementException.
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new GenericComponentManagementException("Failed to get hostname: "+e, e);
		}
	}

	@Override
	public String getUsername() throws GenericComponentManagementException {
		// Falls back to unknown when the property is absent; getCurrentDirectory does the same for
		// user.dir.
		return System.getProperty("user.name", "unknown");
	}

	@Override
	public String getCurrentDirectory() throws GenericComponentManagementException {
		return System.getProperty("user.dir", "unknown");
	}

	@Override
	public int getRemotePort() throws GenericComponentManagementException {
		return port;
	}

	@Override
	public String doRequest(String type, String[] args) throws GenericComponentManagementException {
		ManagementRequestImpl impl = requests.get(type);
		// An unregistered type gives 400 Bad Request. The constructor registers only jstack.
		if (impl == null) throw new InvalidRequestException("Unsupported request type for this component: '"+type+"'", HTTP_BAD_REQUEST, "Bad request");
		return impl.doRequest(args);
	}

	@Override
	public GenericComponentInfo getInfo(String category) throws GenericComponentManagementException {
		ManagementInfoProvider impl = infoCategories.get(category);
		// An unknown category gives 404, and the message points at the categories listing that the
		// constructor registers.
		if (impl == null) throw new InvalidRequestException("Unsupported info category type for this component: '"+category+"'; see /info/categories for a list of supported categories", HTTP_NOT_FOUND, "Not Found");
		return new GenericComponentInfoImpl(category, impl.getInfo());
	}

	@Override
	public GenericComponentConnectionSet getConnections() throws GenericComponentManagementException {
		// Senders and receivers are fetched once here. The returned set hands back those same two
		// lists on every call instead of asking the delegate again.
		if (connectionImpl==null) throw new InvalidRequestException("Not implemented", HttpURLConnection.HTTP_NOT_IMPLEMENTED, "Not Implemented");
		final List<GenericComponentSender> senders = connectionImpl.getSenders();
		final List<GenericComponentReceiver> receivers = connectionImpl.getReceivers();
		return new GenericComponentConnectionSet() {

			@Override
			public List<GenericComponentSender> getSenders() {
				return senders;
			}

			@Override
			public List<GenericComponentReceiver> getReceivers() {
				return receivers;
			}
			
		};
	}

}
