package com.raldemex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies a file, replacing the destination and creating its parent directories.
	 */
	public static void copyFile(File from, File to) throws IOException {
		// getAbsoluteFile, so a bare name like "x.txt" still has a parent directory to create.
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		// COPY_ATTRIBUTES also carries over the modification time.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
