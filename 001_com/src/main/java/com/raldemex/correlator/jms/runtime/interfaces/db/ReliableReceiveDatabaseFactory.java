package com.raldemex.correlator.jms.runtime.interfaces.db;

import java.io.IOException;

/**
 * Creates database instances; the directory is opened, and created only when requested.
 */
public interface ReliableReceiveDatabaseFactory {
	/** 
	 * Opens the database.
	 * @param databaseDirectory		Directory
	 * @param createDatabaseFileIfNotExist true if the database file should be created if it does
	 * not already exist.
	 * @return candidate class as a ReliableReceiveDatabase
	 * @throws IOException If any IO error occurs
	 */
	ReliableReceiveDatabase openDatabase(String databaseDirectory, boolean createDatabaseFileIfNotExist) throws IOException;
}
