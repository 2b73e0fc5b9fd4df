package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

import java.util.List;

/**
 * Deleting and killing names (monitors, event types and the like) in an engine.
 */
public interface DeleteOperationsInterface
{
	/**
	 * Deletes a name.
	 * @param name the name to delete
	 * @param force true to delete it even if other names use it
	 * @throws EngineException if the engine refuses
	 */
	public void deleteName(String name, boolean force)
		throws EngineException;

	/**
	 * Deletes each name of the list.
	 * @throws EngineException if the engine refuses one
	 */
	public void deleteNames(List<String> names, boolean force)
		throws EngineException;

	/**
	 * Deletes the names read from files, one per line; lines starting with '#' or a space and empty
	 * lines are skipped, and a filename of "-" reads standard input.
	 * @throws EngineException if the engine refuses one
	 */
	public void deleteNamesFromFile(List<String> filenames, boolean force)
		throws EngineException;

	/**
	 * As {@link #deleteNamesFromFile(List, boolean)}.
	 * @param utf8 true to read the files as UTF-8
	 */
	public void deleteNamesFromFile(List<String> filenames, boolean force, boolean utf8)
		throws EngineException;

	/**
	 * Deletes everything injected.
	 * @throws EngineException if the engine refuses
	 */
	public void deleteAll()
		throws EngineException;

	/**
	 * Kills a monitor.
	 * @param name the name to kill
	 * @throws EngineException if the engine refuses
	 */
	public void killName(String name)
		throws EngineException;

	/**
	 * Kills each name of the list.
	 * @throws EngineException if the engine refuses one
	 */
	public void killNames(List<String> names)
		throws EngineException;

	/**
	 * Kills the names read from files, read as for {@link #deleteNamesFromFile(List, boolean)}.
	 * @throws EngineException if the engine refuses one
	 */
	public void killNamesFromFile(List<String> filenames)
		throws EngineException;

	/**
	 * As {@link #killNamesFromFile(List)}.
	 * @param utf8 true to read the files as UTF-8
	 */
	public void killNamesFromFile(List<String> filenames, boolean utf8)
		throws EngineException;

	/**
	 * Set to true to stop deleting or killing names read from files.
	 */
	public void setCancelDeleteFileRead(boolean cancel);
}
