package com.raldemex.correlator.jms.runtime;

/** Utility class for finding the min, max and avg of a set of values */
public class MeanAggregator {
	/**
	 * MAX_VALUE marks "no samples yet"; getMin maps it to 0. A real sample equal to MAX_VALUE also
	 * reads back as 0.
	 */
	private long min = Long.MAX_VALUE;
	/**
	 * Starts at 0, so with only negative samples getMax returns 0.
	 */
	private long max;
	private int samples;
	private long total;

	/** Add a new sample to the overall aggregate 
	 * 
	 * @param value The new value to add to the aggregate
	 */
	public void add(long value) {
		// total is a long and can overflow on very large sums; the mean is computed as float.
		total += value;
		samples++;
		if (value < min) min = value;
		if (value > max) max = value;
	}

	/** Return the minimum sample seen. */
	public long getMin() { return min == Long.MAX_VALUE ? 0 : min; }

	/** Return the maximum sample seen. */
	public long getMax() { return max; }
	
	/** Return the mean of the samples seen (float). */ 
	public float getMean() { return samples == 0 ? 0 : total * 1f / samples; }

	/** Return the total of the samples seen. */
	public long getTotal() { return total; }

	public int getSamples() { return samples; }
}
