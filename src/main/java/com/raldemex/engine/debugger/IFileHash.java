package com.raldemex.engine.debugger;

/**
 * A file of the application and the hash of its content.
 */
public interface IFileHash
{
	/**
	 * Returns the name of the file.
	 */
	String getFilename();

	/**
	 * Returns the hash of the file.
	 */
	String getHash();
}
