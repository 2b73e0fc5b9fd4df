package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.generictransport.BridgeManager;
import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.exceptions.InvalidConfigurationException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the bridge-ids allocated by the {@link BridgeManager} along with the
 * associated {@link JmsReceiver} configurations and {@link JmsSender}
 * configurations.
 * 
 * Not thread safe.
 */
public class BridgeConfigHolder
{
	/**
	 * Invariant: every receiver and sender entry has exactly one entry in userIdToBridgeId mapping
	 * its receiverId or senderId back to its bridge id.
	 */
	private final Map<String, JmsReceiver> bridgeIdToReceiver = new HashMap<String, JmsReceiver>();
	private final Map<String, JmsSender> bridgeIdToSender = new HashMap<String, JmsSender>();
	private final Map<String, String> userIdToBridgeId = new HashMap<String, String>();
	private final Set<String> staticBridgeIds = new HashSet<String>();
	private final BridgeManager bridgeManager;
	private final Map<String, JmsConnection> connectionConfigMap;

	public BridgeConfigHolder(BridgeManager bridgeManager, JmsConnection... configuredConnections)
	{
		this.bridgeManager = bridgeManager;
		// resistant to client configuration classes implementing
		// equals/hashCode/etc
		Map<String, JmsConnection> connectionConfigMap = new LinkedHashMap<String, JmsConnection>();
		for (JmsConnection c: configuredConnections)
		{
			// Duplicate connection ids are rejected here; the map is keyed by id string rather
			// than relying on the config classes' equals.
			if (connectionConfigMap.containsKey(c.getConnectionId()))
				throw new InvalidConfigurationException("Two or more connections exist with the same id: "+c.getConnectionId());

			connectionConfigMap.put(c.getConnectionId(), c);
		}
		this.connectionConfigMap = Collections.unmodifiableMap(connectionConfigMap);
	}

	public void setRecoveredConfig(String bridgeId, JmsReceiver config, boolean isStatic)
	{
		JmsReceiver previous = bridgeIdToReceiver.put(bridgeId, config);
		setRecoveredConfigCommon(bridgeId, config.getReceiverId(), isStatic, previous != null);
	}

	public void setRecoveredConfig(String bridgeId, JmsSender config, boolean isStatic)
	{
		JmsSender previous = bridgeIdToSender.put(bridgeId, config);
		setRecoveredConfigCommon(bridgeId, config.getSenderId(), isStatic, previous != null);
	}

	private void setRecoveredConfigCommon(String bridgeId, String userId, boolean isStatic, boolean updating)
	{
		// When replacing a config for a bridge id, its old user-id mapping is removed first so a
		// renamed receiver or sender leaves no stale entry.
		if (updating)
		{
			for (Iterator<Map.Entry<String, String>> iter = userIdToBridgeId.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<String,String> entry = iter.next();
				if (bridgeId.equals(entry.getValue()))
				{
					iter.remove();
					break;
				}
			}
		}
		// Recovery does not reject duplicate user ids; a clash overwrites the mapping and is
		// caught later by checkRecoveredIdentifiersAreUnique.
		userIdToBridgeId.put(userId, bridgeId);
		if (isStatic)
		{
			staticBridgeIds.add(bridgeId);
		}
	}

	/**
	 * Used to check that the bridge ids recovered from persistent storage are
	 * valid in the current configuration.
	 */
	public void checkRecoveredIdentifiersAreUnique()
	{
		for (Map.Entry<String,JmsReceiver> entry: bridgeIdToReceiver.entrySet())
		{
			// A receiver whose id now maps to another bridge id lost the mapping to a later
			// recovered entry with the same receiverId.
			if (!entry.getKey().equals(userIdToBridgeId.get(entry.getValue().getReceiverId())))
				throw new IllegalArgumentException("Cannot recover JMS receiver, as the receiverId '" + entry.getValue().getReceiverId() + "' is already used by another receiver");
		}
		for (Map.Entry<String,JmsSender> entry: bridgeIdToSender.entrySet())
		{
			if (!entry.getKey().equals(userIdToBridgeId.get(entry.getValue().getSenderId())))
				throw new IllegalArgumentException("Cannot recover JMS sender, as the senderId '" + entry.getValue().getSenderId() + "' is already used by another sender");
		}
		// Receivers and senders share one user-id namespace, so the counts only match when no id
		// is shared between them.
		assert bridgeIdToReceiver.size()+bridgeIdToSender.size() == userIdToBridgeId.size() : userIdToBridgeId+" != "+bridgeIdToSender+" + "+bridgeIdToReceiver;
	}

	/**
	 * Allocates a new bridge id for the given JMS receiver configuration. Will
	 * throw if there is already a receiver config with the same receiverId.
	 * 
	 * @return A new bridge id
	 */
	public String allocateBridgeId(JmsReceiver config, boolean isStatic)
	{
		if (userIdToBridgeId.containsKey(config.getReceiverId()))
			throw new IllegalArgumentException("Cannot add JMS receiver, as the receiverId '" + config.getReceiverId() + "' is already in use");

		long allocated = bridgeManager.allocateInputId();
		assert allocated > 0L : allocated;

		// Receiver ids are "R" plus the allocated number padded to two digits, e.g. 7 gives "R07"
		// and 123 gives "R123"; Locale.ROOT keeps the digits locale-independent.
		String bridgeId = String.format(Locale.ROOT, "R%02d", allocated);

		bridgeIdToReceiver.put(bridgeId, config);
		userIdToBridgeId.put(config.getReceiverId(), bridgeId);
		if (isStatic)
		{
			staticBridgeIds.add(bridgeId);
		}
		return bridgeId;
	}

	/**
	 * Allocates a new bridge id for the given JMS sender configuration. Will
	 * throw if there is already a sender config with the same senderId.
	 * 
	 * @return A new bridge id
	 */
	public String allocateBridgeId(JmsSender config, boolean isStatic)
	{
		if (userIdToBridgeId.containsKey(config.getSenderId()))
			throw new IllegalArgumentException("Cannot add JMS sender, as the senderId '" + config.getSenderId() + "' is already in use");

		long allocated = bridgeManager.allocateOutputId();
		assert allocated > 0L : allocated;

		// Sender ids use the "S" prefix, e.g. 7 gives "S07", so they never clash with receiver
		// ids.
		String bridgeId = String.format(Locale.ROOT, "S%02d", allocated);

		bridgeIdToSender.put(bridgeId, config);
		userIdToBridgeId.put(config.getSenderId(), bridgeId);
		if (isStatic)
		{
			staticBridgeIds.add(bridgeId);
		}
		return bridgeId;
	}

	/**
	 * Removes entries for the given bridge id from all internal maps.
	 */
	public void removeBridge(String bridgeId)
	{
		// Static bridges from the original configuration are never removed; staticBridgeIds is
		// left untouched here.
		assert !isStatic(bridgeId);

		JmsReceiver r = bridgeIdToReceiver.remove(bridgeId);
		if (r != null)
		{
			userIdToBridgeId.remove(r.getReceiverId());
		}
		JmsSender s = bridgeIdToSender.remove(bridgeId);
		if (s != null)
		{
			userIdToBridgeId.remove(s.getSenderId());
		}
	}

	public String getBridgeId(String senderOrReceiverId)
	{
		return userIdToBridgeId.get(senderOrReceiverId);
	}

	/**
	 * True if the given bridge belongs to a receiver/sender that is in the
	 * original plugin configuration. (all dynamic bridges must return false
	 * here)
	 */
	public boolean isStatic(String bridgeId)
	{
		return staticBridgeIds.contains(bridgeId);
	}

	/**
	 * Returns the live entry set, so it reflects later changes and removal through it bypasses
	 * userIdToBridgeId.
	 */
	public Set<Map.Entry<String, JmsReceiver>> getBridgeIdAndReceiverConfigs()
	{
		return bridgeIdToReceiver.entrySet();
	}

	public Set<Map.Entry<String, JmsSender>> getBridgeIdAndSenderConfigs()
	{
		return bridgeIdToSender.entrySet();
	}

	public JmsReceiver getReceiverConfig(String bridgeId)
	{
		return bridgeIdToReceiver.get(bridgeId);
	}

	public JmsSender getSenderConfig(String bridgeId)
	{
		return bridgeIdToSender.get(bridgeId);
	}

	public Map<String,JmsConnection> getConnectionConfigMap()
	{
		return connectionConfigMap;
	}

	public Collection<JmsConnection> getConnectionConfigs()
	{
		return connectionConfigMap.values();
	}

	public BridgeManager getBridgeManager()
	{
		return bridgeManager;
	}
}
