/*
 * Resolves the location of the reliable-receive database file and opens it there.
 * afterPropertiesSet must run before openDatabase, because it replaces storePath with the final
 * absolute path that openDatabase uses.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.jni.ReliableReceiveDatabaseJNI;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabase;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabaseFactory;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;

public class DefaultReliableReceiveDatabase implements InitializingBean, ReliableReceiveDatabaseFactory {
	private static final Logger LOGGER = Logger.getLogger(DefaultReliableReceiveDatabase.class);

	private String storePath;
	public String getStorePath() {
		return storePath;
	}
	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	public void afterPropertiesSet() throws IllegalArgumentException {
		// The base directory comes from a system property and defaults to ".", meaning the working
		// directory.
		String defaultStoreLocation = System.getProperty("com.raldemex.correlator.jms.runtime.JmsControllerFactory.PERSISTENT_STORE_LOCATION", ".");

		LOGGER.debug("Database store path was: "+getStorePath());
		
		File file;
		// With no store path set, the fixed file name is used, placed in the base directory or
		// directly in the working directory when the base is ".".
		if (StringUtil.isEmptyString(getStorePath())) {
			if (".".equals(defaultStoreLocation)) {
				file = new File("jms-receive-persistence.db");
			} else {
				file = new File(defaultStoreLocation, "jms-receive-persistence.db");
			}
		} else {
			// Both slash styles become the platform separator, so "data\rr.db" becomes data/rr.db
			// on Unix.
			file = new File(getStorePath().replace('\\','/').replace("/", File.separator));
			
			// A relative path is resolved under the base directory. Absolute paths are kept, as
			// are relative ones when the base is ".".
			if (!file.isAbsolute() && !".".equals(defaultStoreLocation)) {
				file = new File(defaultStoreLocation, file.getPath());
			}
		}
		
		// Storing the absolute form fixes the path against the JVM's current working directory at
		// initialisation.
		setStorePath(file.getAbsolutePath());
		LOGGER.debug("Using database store path: "+getStorePath());
	}
	
	@Override
	public ReliableReceiveDatabase openDatabase(String correlatorInstanceId, boolean clear) throws IOException {
		LOGGER.info("Opening reliable receive database: '"+getStorePath()+"'");
		// Every call opens a new database object on the same path.
		return new ReliableReceiveDatabaseJNI(getStorePath(), correlatorInstanceId, clear);
	}
	
	
}
