package com.raldemex.message;

import java.security.SecureRandom;

/**
 * Identifies a messaging component: the physical ID of its process and a logical ID within it.
 */
public class ComponentIDTuple
{
	private static final SecureRandom random = new SecureRandom();
	private static long localProcessPhysicalID = 0;

	private final long physicalId;
	private final long logicalId;

	public ComponentIDTuple(long physicalId, long logicalId)
	{
		this.physicalId = physicalId;
		this.logicalId = logicalId;
	}

	public long getPhysicalID()
	{
		return physicalId;
	}

	public long getLogicalID()
	{
		return logicalId;
	}

	/**
	 * @return a new random, positive and non-zero ID
	 */
	public static long generatePhysicalID()
	{
		long id;
		do {
			// Clearing the sign bit keeps the ID in 0 .. Long.MAX_VALUE. A 0 is drawn again
			// because getLocalProcessPhysicalID takes 0 to mean not set yet.
			id = random.nextLong() & Long.MAX_VALUE;
		} while (id == 0);
		return id;
	}

	/**
	 * @return the physical ID of this process, the same for every call
	 */
	public static synchronized long getLocalProcessPhysicalID()
	{
		// Synchronized, so concurrent first calls agree on one ID.
		if (localProcessPhysicalID == 0) {
			localProcessPhysicalID = generatePhysicalID();
		}
		return localProcessPhysicalID;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ComponentIDTuple)) return false;
		ComponentIDTuple that = (ComponentIDTuple) o;
		return physicalId == that.physicalId && logicalId == that.logicalId;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(physicalId) * 31 + Long.hashCode(logicalId);
	}

	@Override
	public String toString()
	{
		// Physical, then logical, for example 7/42.
		return physicalId + "/" + logicalId;
	}
}
