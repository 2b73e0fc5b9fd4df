package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IFileHash;
import com.raldemex.xml.stax.StaxMap;

/**
 * A file of the application and its hash, read from an entry "file" of GET /correlator/code/list
 * with props "filename" and "hash".
 */
public class FileHash implements IFileHash
{
	private final String filename;
	private final String hash;

	public FileHash(StaxMap map)
	{
		// Both values are kept as read from the entry; nothing checks that either is present.
		this.filename = map.getPropValue("filename");
		this.hash = map.getPropValue("hash");
	}

	public String getFilename()
	{
		return filename;
	}

	public String getHash()
	{
		return hash;
	}
}
