package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.MonitorScript;

import java.util.List;

/**
 * Injecting monitor scripts, Java applications and deployment packages into an engine. Each
 * method returns the warnings the engine gave, or an empty array.
 */
public interface InjectOperationsInterface
{
	/**
	 * Injects the monitor scripts of files; a filename of "-" reads standard input.
	 * @throws EngineException if a file cannot be read or the engine refuses a script
	 */
	public String[] injectMonitorScriptFromFile(String... filenames)
		throws EngineException;

	/**
	 * As {@link #injectMonitorScriptFromFile(String...)}.
	 */
	public String[] injectMonitorScriptFromFile(List<String> filenames)
		throws EngineException;

	/**
	 * As {@link #injectMonitorScriptFromFile(String...)}.
	 * @param utf8 true to read the files as UTF-8
	 */
	public String[] injectMonitorScriptFromFile(List<String> filenames, boolean utf8)
		throws EngineException;

	/**
	 * Injects a monitor script.
	 * @throws EngineException if the engine refuses it
	 */
	public String[] injectMonitorScript(MonitorScript script)
		throws EngineException;

	/**
	 * Injects a monitor script.
	 * @param filename the name to use in messages, may be null
	 * @throws EngineException if the engine refuses it
	 */
	public String[] injectMonitorScript(MonitorScript script, String filename)
		throws EngineException;

	/**
	 * Injects Java application jars from files; a filename of "-" reads standard input.
	 * @throws EngineException if a file cannot be read or the engine refuses a jar
	 */
	public String[] injectJavaApplicationsFromFile(List<String> filenames)
		throws EngineException;

	/**
	 * Injects a Java application jar.
	 * @throws EngineException if the engine refuses it
	 */
	public String[] injectJavaApplication(byte[] jarBytes)
		throws EngineException;

	/**
	 * Injects deployment packages from files; a filename of "-" reads standard input.
	 * @throws EngineException if a file cannot be read or the engine refuses a package
	 */
	public String[] injectCDPsFromFile(List<String> filenames)
		throws EngineException;

	/**
	 * Injects a deployment package.
	 * @throws EngineException if the engine refuses it
	 */
	public String[] injectCDP(byte[] cdpBytes)
		throws EngineException;

	/**
	 * Injects a deployment package.
	 * @param filename the name passed along with the package, may be null
	 * @throws EngineException if the engine refuses it
	 */
	public String[] injectCDP(byte[] cdpBytes, String filename)
		throws EngineException;

	/**
	 * Set to true to stop injecting from files.
	 */
	public void setCancelInjectFileRead(boolean cancel);
}
