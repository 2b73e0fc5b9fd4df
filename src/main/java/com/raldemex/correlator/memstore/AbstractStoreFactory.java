package com.raldemex.correlator.memstore;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base of the factory bean of a distributed memory-store provider, configured as a Spring bean.
 * The store name is the bean's name unless set explicitly; the bean is checked by
 * {@link #afterPropertiesSet()} and then makes stores with {@link #createStore()}.
 */
public abstract class AbstractStoreFactory implements InitializingBean, BeanNameAware {
	private String storeName;
	private String logLevel;
	private String clusterName;
	private boolean rowChangedOldValueRequired;
	/**
	 * Ints left at 0 when not configured; the subclass decides what 0 means.
	 */
	private int initialMinClusterSize;
	private int backupCopies;
	private boolean enforceRaldemexSchema;

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/** The bean name is the store name unless a store name has been set. */
	@Override
	public void setBeanName(String name) {
		// Spring calls this after the property setters, so an explicit storeName wins and the bean
		// name only fills a missing one.
		if (storeName == null) storeName = name;
	}

	/** @return the log level for the provider's own libraries, or null to leave them as they are */
	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	/** Whether row-changed notifications must carry the old value of the row. */
	public boolean getRowChangedOldValueRequired() {
		return rowChangedOldValueRequired;
	}

	public void setRowChangedOldValueRequired(boolean rowChangedOldValueRequired) {
		this.rowChangedOldValueRequired = rowChangedOldValueRequired;
	}

	public int getInitialMinClusterSize() {
		return initialMinClusterSize;
	}

	public void setInitialMinClusterSize(int initialMinClusterSize) {
		this.initialMinClusterSize = initialMinClusterSize;
	}

	public int getBackupCopies() {
		return backupCopies;
	}

	public void setBackupCopies(int backupCopies) {
		this.backupCopies = backupCopies;
	}

	public boolean getEnforceRaldemexSchema() {
		return enforceRaldemexSchema;
	}

	public void setEnforceRaldemexSchema(boolean enforceRaldemexSchema) {
		this.enforceRaldemexSchema = enforceRaldemexSchema;
	}

	/**
	 * Checks the configuration; subclasses add their own checks after calling this.
	 * @throws DistMemStoreProviderException when no store name is set
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs after setBeanName, so a bean with an id has a name unless storeName was set to ""
		// explicitly. That empty value is rejected here, because setBeanName replaces only null.
		if (storeName == null || storeName.isEmpty()) {
			throw new DistMemStoreProviderException("Distributed MemoryStore of "+getClass().getName()+" must have a storeName (or a bean id)");
		}
	}

	/**
	 * @return a new store connected as configured
	 */
	public abstract AbstractStore createStore() throws DistMemStoreProviderException;
}
