/*
 * Builds a store backed by a Terracotta clustered dataset manager, configured through bean-style
 * setters. After the setters run, afterPropertiesSet validates them and adjusts Terracotta logger
 * thresholds. createStore then connects using a URI derived from the servers list and builds one
 * dataset configuration. It returns an anonymous store whose tables all share that manager and
 * configuration, and closing the store closes the manager. A single log text is assembled across
 * the helper methods, then logged or handed to each table.
 */
package com.raldemex.correlator.memstore.provider.tcstore;

import com.raldemex.correlator.memstore.AbstractStore;
import com.raldemex.correlator.memstore.AbstractStoreFactory;
import com.raldemex.correlator.memstore.AbstractTable;
import com.raldemex.correlator.memstore.DistMemStoreProviderException;
import com.raldemex.util.Logger;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.DatasetWriterReader;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.configuration.DatasetConfigurationBuilder;
import com.terracottatech.store.manager.ClusteredDatasetManagerBuilder;
import com.terracottatech.store.manager.DatasetManager;

import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class StoreFactory extends AbstractStoreFactory {

	private static final Logger LOGGER = Logger.getLogger(StoreFactory.class);
	
	/**
	 * Defaults the store to no old values in row-changed events and no backup copies;
	 * afterPropertiesSet rejects either being switched on.
	 */
	public StoreFactory() {
		setRowChangedOldValueRequired(false);
		setInitialMinClusterSize(0);

		setBackupCopies(0);
		
		setEnforceRaldemexSchema(false);
		
		setClusterName("Terracotta");
	}

	@Override
	public AbstractStore createStore() throws DistMemStoreProviderException {
		try {
			// getHostPortUri throws when servers is blank, so that failure also lands in the catch
			// below.
			StringBuilder msgBuf = new StringBuilder("Connecting to Terracotta cluster on "+getHostPortUri());
			msgBuf.append(" with useCompareAndSwap="+getUseCompareAndSwap());
			
			final DatasetManager datasetManager = createDatasetManager(msgBuf);
			final StringBuilder datasetConfigLogMsgBuilder = new StringBuilder();
			// The builder is filled during this call and read later by every createTable through
			// toString, so all tables get the same configuration description.
			final DatasetConfiguration datasetConfiguration = createDatasetConfiguration(datasetManager, datasetConfigLogMsgBuilder);

			return new AbstractStore(getStoreName()) {

				@Override
				public void init() throws Exception {
				}

				@Override
				public AbstractTable createTable(String tableId, String[] fieldNames, String[] indexNames) throws DistMemStoreProviderException {

					AbstractTable ret = new Table(tableId, fieldNames, indexNames, StoreFactory.this, datasetManager, datasetConfiguration, datasetConfigLogMsgBuilder.toString());
					
					registerCloseHandlerForTable(ret);
					return ret;
				}
				
				@Override
				public int getTotalClusterMembers() {
					// Always throws, so callers cannot obtain a member count from this store.
					throw new UnsupportedOperationException("Terracotta does not currently report cluster membership size");
				}
				

				@Override
				public void close() {
					// The finally block closes the dataset manager even when the base close
					// throws.
					try {
						super.close();
					} finally {
						datasetManager.close();
					}
				}

			};
		} catch (Exception e) {
			// Any failure, including an already-wrapped DistMemStoreProviderException, is logged
			// at debug level and rethrown wrapped.
			LOGGER.debug("Failed to create store for TCStore: ", e);
			throw new DistMemStoreProviderException(e);
		}
	}

	private DatasetManager createDatasetManager(StringBuilder msgBuf) throws StoreException {
		ClusteredDatasetManagerBuilder datasetManagerBuilder;
		// An empty security root selects a plain clustered connection; any other value is treated
		// as a path for a secure connection.
		if (!getSecurityRootDirectory().equals("")) {
			datasetManagerBuilder = DatasetManager.secureClustered(getHostPortUri(), Paths.get(getSecurityRootDirectory()));
		} else {
			datasetManagerBuilder = DatasetManager.clustered(getHostPortUri());
		}
		
		// A timeout of zero or less leaves the builder default in place and adds nothing to the
		// log text.
		if (getConnectionTimeoutSecs() > 0) {
			datasetManagerBuilder = datasetManagerBuilder.withConnectionTimeout(getConnectionTimeoutSecs(), TimeUnit.SECONDS);
			msgBuf.append(", "+getConnectionTimeoutSecs()+"s connection timeout");
		}
		// Logged before build, so the connection attempt is recorded even if build fails.
		LOGGER.info(msgBuf.toString());
		return datasetManagerBuilder.build();
	}
	
	private DatasetConfiguration createDatasetConfiguration(DatasetManager datasetManager, StringBuilder msgBuf) {
		DatasetConfigurationBuilder configBuilder = datasetManager.datasetConfiguration();

		String persistenceDataRootName = getPersistenceDataRootName();
		// Persistence needs both the flag and a non-empty root name; for example, enabled with
		// name "" still yields "persistence disabled".
		if (!getEnableDatasetPersistence()) {
			persistenceDataRootName = "";
		}
		
		if (!persistenceDataRootName.isEmpty()) {
			configBuilder = configBuilder.disk(persistenceDataRootName);
			msgBuf.append(", using persistence data root named '"+persistenceDataRootName+ "'");
		} else {
			msgBuf.append(", with persistence disabled");
		}
		
		// The off-heap resource is always set, even when its name is the empty default.
		configBuilder = configBuilder.offheap(getOffheapResourceName());
		msgBuf.append(", using server off-heap resource '"+getOffheapResourceName()+ "'");

		return configBuilder.build();
	}
	
	/**
	 * Keeps the deprecated writerReader call and its suppressed warning in this one
	 * package-visible method.
	 */
	@SuppressWarnings("deprecation")
	DatasetWriterReader<String> createDatasetWriterReader(Dataset<String> dataAccess) {
		return dataAccess.writerReader();
	}
	
	private String servers = "";
	
	public String getServers() {
		return servers;
	}
	
	public void setServers(String servers) {
		this.servers = servers;
	}
	
	/**
	 * The value is ignored; the setter only warns, so configurations that still set it keep
	 * loading.
	 */
	public void setWriteVisibility(String s) {
		LOGGER.warn("The specified TCStore configuration sets the writeVisibility property which is deprecated; please remove this property from your spring and properties files");
	}
	public void setReadVisibility(String s) {
		LOGGER.warn("The specified TCStore configuration sets the readVisibility property which is deprecated; please remove this property from your spring and properties files");
	}
	
	/**
	 * Defaults to true; its value is reported in the connection log line.
	 */
	private boolean useCompareAndSwap = true;

	public void setUseCompareAndSwap(boolean b) {
		this.useCompareAndSwap = b;
	}
	
	public boolean getUseCompareAndSwap() {
		return this.useCompareAndSwap;
	}
	
	private String persistenceDataRootName = "";

	public String getPersistenceDataRootName() {
		return persistenceDataRootName;
	}

	public void setPersistenceDataRootName(String name) {
		this.persistenceDataRootName = name;
	}

	private boolean enableDatasetPersistence = false;
	public boolean getEnableDatasetPersistence() {
		return enableDatasetPersistence;
	}
	
	public void setEnableDatasetPersistence(boolean enablePersistence) {
		this.enableDatasetPersistence = enablePersistence;
	}

	private String offheapResourceName = ""; 
	public String getOffheapResourceName() {
		return offheapResourceName;
	}
	public void setOffheapResourceName(String offHeapResourceName) {
		this.offheapResourceName = offHeapResourceName;
	}
	
	public int getConnectionTimeoutSecs() {
		return connectionTimeoutSecs;
	}

	public void setConnectionTimeoutSecs(int connectionTimeoutSecs) {
		this.connectionTimeoutSecs = connectionTimeoutSecs;
	}

	/**
	 * Default 0 means no connection timeout is applied to the builder.
	 */
	private int connectionTimeoutSecs = 0;
	
	private String securityDir = ""; 
	public String getSecurityRootDirectory() {
		return securityDir;
	}
	public void setSecurityRootDirectory(String securityDir) {
		this.securityDir = securityDir;
	}
	
	private URI getHostPortUri() {
		String hostports = getServers().trim().replace(" ", "");
		if (hostports.isEmpty()) {
			throw new DistMemStoreProviderException("Distributed MemoryStore '"+ getStoreName()+"' property 'servers' property must not be empty; please provide a comma-separated list of Terracotta host:port servers to connect to");
		}
		// The scheme check is case-sensitive, so only the exact lowercase prefix is left as given.
		if (!hostports.startsWith("terracotta://")) hostports = "terracotta://"+hostports;

		return URI.create(hostports);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The base class checks run first, before the TCStore-specific restrictions.
		super.afterPropertiesSet();
		
		if (getRowChangedOldValueRequired()) {
			throw new DistMemStoreProviderException("TCStore does not support providing old values in RowChanged events");
		}
		
		if (getBackupCopies() > 0) {
			throw new DistMemStoreProviderException("TCStore does not support configuring backup copies in the client");
		}

		// Called only for its check, so an empty servers list fails at startup instead of at
		// createStore.
		getHostPortUri(); // validate parameter

		// An explicit level is applied to both the "class."-prefixed and plain Terracotta logger
		// names. Without one, and with debug off, only the network and rejoin loggers are quieted.
		if (getLogLevel() != null) {
			// apply the configured log level to the Terracotta loggers
			Logger.getLogger("class.com.tc").setThreshold(getLogLevel());
			Logger.getLogger("class.com.terracottatech").setThreshold(getLogLevel());
			Logger.getLogger("com.tc").setThreshold(getLogLevel());
			Logger.getLogger("com.terracottatech").setThreshold(getLogLevel());
		} else if (!LOGGER.debugEnabled()) {
			// turn down the noisiest Terracotta logging
			Logger.getLogger("com.tc.net").setThreshold("ERROR");
			Logger.getLogger("com.tc.platform.rejoin").setThreshold("WARN");
		}
	}
}
