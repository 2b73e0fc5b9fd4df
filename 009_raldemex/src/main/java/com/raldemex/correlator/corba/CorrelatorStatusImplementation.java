/*
 * Wraps a flat string-to-string status map and exposes it as typed engine status values. Built-in
 * counters go through private parsers that read a missing key as zero or empty and throw
 * IllegalArgumentException on text that does not parse. User values are looked up under a "user-"
 * prefixed key: the plain getters throw EngineException when the key is missing, while the Or
 * variants fall back to the caller's default. The map is set once in the constructor, and every
 * getter, toString and getAllValues read that same instance.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxMap;

import java.util.Map;

public class CorrelatorStatusImplementation implements EngineStatus
{
	private static final Logger logger = Logger.getLogger(CorrelatorStatusImplementation.class);

	/** The map of all correlator status and user defined values.
	 * User defined values are stored under keys with a "user-" prefix.
	 */
	protected Map<String, String> statusMap;

	/**
	Constructor.

	@param statXML StaxMap containing status
	@throws EngineException Exception.
	*/
	public CorrelatorStatusImplementation(StaxMap statXML) throws EngineException
	{
		// Stored as returned, with no copy made here, so every getter reads this map on each call
		// rather than a snapshot of parsed values.
		statusMap = statXML.getPropertyMap();
	}

	/**
	 * An absent key yields "0", so a counter the status omitted reads as 0 instead of failing.
	 * Present but non-integer text such as "12.5" throws IllegalArgumentException naming the
	 * property, with the parse error kept as the cause.
	 */
	private int getKnownIntPropertyValue(String propName)
	{
		try {
			return Integer.parseInt(statusMap.getOrDefault(propName, "0"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("getStatus failed parsing value of "+propName+": "+ExceptionUtil.getMessageFromException(e), e);
		}
	}

	/**
	 * Same contract as the int helper, but wider: "3000000000" parses here, though it would
	 * overflow the int helper and throw.
	 */
	private long getKnownLongPropertyValue(String propName)
	{
		try {
			return Long.parseLong(statusMap.getOrDefault(propName, "0"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("getStatus failed parsing value of "+propName+": "+ExceptionUtil.getMessageFromException(e), e);
		}
	}

	/**
	 * Defaults to "0.0". Double.parseDouble also accepts "NaN" and "Infinity", so those come
	 * through as the special values.
	 */
	private double getKnownDoublePropertyValue(String propName)
	{
		try {
			return Double.parseDouble(statusMap.getOrDefault(propName, "0.0"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("getStatus failed parsing value of "+propName+": "+ExceptionUtil.getMessageFromException(e), e);
		}
	}

	/**
	 * An absent key yields the empty string rather than an exception.
	 */
	private String getKnownStringPropertyValue(String propName)
	{
		return statusMap.getOrDefault(propName, "");
	}

	@Override
	public long getUptime() { return getKnownLongPropertyValue("uptime"); }
	@Override
	public long getNumReceived() { return getKnownLongPropertyValue("numReceived");  }
	@Override
	public long getNumProcessed() { return getKnownLongPropertyValue("numProcessed"); }
	@Override
	public long getNumFastTracked() { return getKnownLongPropertyValue("numFastTracked"); }
	/**
	 * The property key here is "numEmits", not a name matching the getter, so both must be kept in
	 * step if the status format changes.
	 */
	@Override
	public long getNumOutEventsCreated() { return getKnownLongPropertyValue("numEmits"); }
	@Override
	public long getNumOutEventsSent() { return getKnownLongPropertyValue("numOutEventsSent"); }
	@Override
	public int getNumContexts() { return getKnownIntPropertyValue("numContexts"); }
	@Override
	public int getNumMonitors() { return getKnownIntPropertyValue("numMonitors"); }
	@Override
	public int getNumProcesses() { return getKnownIntPropertyValue("numProcesses"); }
	@Override
	public int getNumJavaApplications() { return getKnownIntPropertyValue("numJavaApplications"); }
	@Override
	public int getNumListeners() { return getKnownIntPropertyValue("numListeners"); }
	@Override
	public int getNumSubListeners() { return getKnownIntPropertyValue("numSubListeners"); }
	@Override
	public int getNumEventTypes() { return getKnownIntPropertyValue("numEventTypes"); }
	@Override
	public int getNumQueuedFastTrack() { return getKnownIntPropertyValue("numQueuedFastTrack"); }
	@Override
	public int getNumQueuedInput() { return getKnownIntPropertyValue("numQueuedInput"); }
	@Override
	public int getNumConsumers() { return getKnownIntPropertyValue("numConsumers"); }
	@Override
	public int getNumOutEventsQueued() { return getKnownIntPropertyValue("numOutEventsQueued"); }
	public int getNumOutEventsUnAck() { return getKnownIntPropertyValue("numOutEventsUnAcked"); }
	/**
	 * Read from the persistence group key "persistenceNumSnapshots".
	 */
	public long getNumSnapshots() { return getKnownLongPropertyValue("persistenceNumSnapshots"); }
	public long getVirtualMemorySize() { return getKnownLongPropertyValue("virtualMemorySize"); }
	@Override
	public int getNumInputQueuedInput() { return getKnownIntPropertyValue("numInputQueuedInput"); }
	@Override
	public String getMostBackedUpInput() { return getKnownStringPropertyValue("mostBackedUpInputContext"); }
	@Override
	public int getMostBackedUpQueueSize() { return getKnownIntPropertyValue("mostBackedUpICQueueSize"); }
	@Override
	public double getMostBackedUpICLatency() { return getKnownDoublePropertyValue("mostBackedUpICLatency"); }
	@Override
	public String getSlowestReceiver() { return getKnownStringPropertyValue("slowestReceiver"); }
	@Override
	public int getSlowestReceiverQueueSize() { return getKnownIntPropertyValue("slowestReceiverQueueSize"); }


	/**
	 * The key is prefixed before lookup, so "depth" is read from "user-depth". A missing entry
	 * throws EngineException, and the message shows the prefixed key.
	 */
	@Override
	public String getUserString(String key) throws EngineException
	{
		String value = statusMap.get(prep(key));
		if (value != null) {
			return value;
		} else {
			throw new EngineException("Key not found, key: " + prep(key));
		}
	}

	/**
	 * Only a missing key returns alt, logged at debug level. A present value is returned as is,
	 * even when empty.
	 */
	@Override
	public String getUserStringOr(String key, String alt) throws EngineException
	{
		String value = statusMap.get(prep(key));
		if (value != null) {
			return value;
		} else {
			logger.debug("Key not found, key: " + prep(key));
			return alt;
		}
	}

	/**
	 * Malformed text such as "4x" throws EngineException "Parsing error", and neither the key nor
	 * the original exception is carried along.
	 */
	@Override
	public int getUserInt(String key) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
			    return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			    throw new EngineException("Parsing error");
			}
		}
		else {
			throw new EngineException("Key not found, key: " + prep(key));
		}
	}

	/**
	 * The default covers only a missing key. A present but malformed value still throws instead of
	 * returning alt.
	 */
	@Override
	public int getUserIntOr(String key, int alt) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
			    return Integer.parseInt(s);
			} catch (NumberFormatException e) {
			    throw new EngineException("Parsing error");
			}
		}
		else {
			logger.debug("Key not found, key: " + prep(key));
			return alt;
		}
	}

	/**
	 * Accepts exactly the three spellings "NaN", "Infinity" and "-Infinity", with case and sign as
	 * written. Any other text becomes EngineException "Parsing error".
	 */
	private float handleNaN(String s) throws EngineException {
		if (s.equals("NaN")) {
			return Float.NaN;
		} else if (s.equals("Infinity")) {
			return Float.POSITIVE_INFINITY;
		} else if (s.equals("-Infinity")) {
			return Float.NEGATIVE_INFINITY;
		} else {
			throw new EngineException("Parsing error");
		}
	}
	@Override
	public float getUserFloat(String key) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
			    // For example "1.5" gives 1.5f. Text that Float.parseFloat rejects is passed to
			    // handleNaN, which either maps it or throws.
			    return Float.parseFloat(s);
			} catch (NumberFormatException e) {
			    return handleNaN(s);
			}
		} else {
			throw new EngineException("Key not found, key: " + prep(key));
		}
	}

	@Override
	public float getUserFloatOr(String key, float alt) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
				return Float.parseFloat(s);
			} catch (NumberFormatException e) {
				// As in getUserFloat, a present key never falls back to alt: unparsable text still
				// ends in handleNaN.
				return handleNaN(s);
			}
		} else {
			logger.debug("Key not found, key: " + prep(key));
			return alt;
		}
	}

	@Override
	public boolean getUserBool(String key) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
			    // Boolean.parseBoolean returns true only for "true" ignoring case. Any other
			    // present text, such as "yes" or "1", yields false, so a present key does not
			    // raise a parse error.
			    return Boolean.parseBoolean(s);
			} catch (NumberFormatException e) {
			    throw new EngineException("Parsing error");
			}
		} else {
			throw new EngineException("Key not found, key: " + prep(key));
		}
	}

	@Override
	public boolean getUserBoolOr(String key, boolean alt) throws EngineException
	{
		String s = statusMap.get(prep(key));
		if (s != null) {
			try {
				// As in getUserBool, "TRUE" gives true and "yes" gives false. alt is used only
				// when the key is absent.
				return Boolean.parseBoolean(s);
			} catch (NumberFormatException e) {
				throw new EngineException("Parsing error");
			}
		} else {
			logger.debug("Key not found, key: " + prep(key));
			return alt;
		}
	}

	/**
	 * Builds a fixed-width report with one line per value. Because it calls the typed getters, a
	 * malformed built-in value makes toString itself throw IllegalArgumentException.
	 */
	@Override
	public String toString()
	{
		final StringBuilder ret = new StringBuilder();;
		ret.append("Uptime(ms):                                   ").append(getUptime()).append("\n");
		ret.append("Number of contexts:                           ").append(getNumContexts()).append("\n");
		ret.append("Number of monitors:                           ").append(getNumMonitors()).append("\n");
		ret.append("Number of sub-monitors:                       ").append(getNumProcesses()).append("\n");
		ret.append("Number of Java applications:                  ").append(getNumJavaApplications()).append("\n");
		ret.append("Number of listeners:                          ").append(getNumListeners()).append("\n");
		ret.append("Number of sub-listeners:                      ").append(getNumSubListeners()).append("\n");
		ret.append("Number of event types:                        ").append(getNumEventTypes()).append("\n");

		ret.append("Events on input queue:                        ").append(getNumQueuedInput()).append("\n");
		ret.append("Events received:                              ").append(getNumReceived()).append("\n");
		ret.append("Events processed:                             ").append(getNumProcessed()).append("\n");
		ret.append("Events on internal queue:                     ").append(getNumQueuedFastTrack()).append("\n");
		ret.append("Events routed internally:                     ").append(getNumFastTracked()).append("\n");
		ret.append("Number of consumers:                          ").append(getNumConsumers()).append("\n");
		ret.append("Events on output queue:                       ").append(getNumOutEventsQueued()).append("\n");
		ret.append("Output events created:                        ").append(getNumOutEventsCreated()).append("\n");
		ret.append("Output events sent:                           ").append(getNumOutEventsSent()).append("\n");

		ret.append("Events on input context queues:               ").append(getNumInputQueuedInput()).append("\n");

		// persistence
		ret.append("Number of persistent snapshots:               ").append(getNumSnapshots()).append("\n");
		// The persistence timing values have no public getter and are read straight through the
		// private helpers.
		ret.append("Last persistent snapshot time:                ").append(getKnownLongPropertyValue("persistenceLastSnapshotTime")).append("\n");
		// String.format without a locale uses the default locale, so the decimal separator may
		// differ between hosts.
		ret.append("Persistent snapshot wait time Millis (EWMA):  ").append(String.format("%.2f",  getKnownDoublePropertyValue("persistenceSnapshotWaitTimeEwmaMillis"))).append("\n");
		ret.append("Persistent commit time Millis (EWMA):         ").append(String.format("%.2f",  getKnownDoublePropertyValue("persistenceCommitTimeEwmaMillis"))).append("\n");
		ret.append("Last persistent snapshot rows changed (EWMA): ").append(String.format("%.2f",  getKnownDoublePropertyValue("persistenceLastSnapshotRowsChangedEwma"))).append("\n");

		ret.append("Slowest context name:                         ").append(getMostBackedUpInput()).append("\n");
		ret.append("Slowest context queue size:                   ").append(getMostBackedUpQueueSize()).append("\n");
		ret.append("Slowest receiver name:                        ").append(getSlowestReceiver()).append("\n");
		ret.append("Slowest receiver queue size:                  ").append(getSlowestReceiverQueueSize()).append("\n");

		return ret.toString();
	}

	/**
	 * Returns the same map the getters read, built-in and "user-" entries alike, so a caller's
	 * changes are seen by every later getter call.
	 */
	@Override
	public Map<String, String> getAllValues()
	{
		return statusMap;
	}


	/**
	 * Plain concatenation: a null key becomes "user-null" rather than raising an exception.
	 */
	private static String prep(String s)
	{
		return "user-" + s;
	}
}
