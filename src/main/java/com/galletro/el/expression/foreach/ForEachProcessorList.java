package com.galletro.el.expression.foreach;

/**
 * One {@link ForEachProcessor} per group-context expression of a rule.
 */
public class ForEachProcessorList {

	private final ForEachProcessor[] processors;

	public ForEachProcessorList(int count) {
		// Every slot is filled up front, so indexes 0 to count-1 never give null; other indexes
		// throw.
		processors = new ForEachProcessor[count];
		for (int i = 0; i < count; i++) {
			processors[i] = new ForEachProcessor();
		}
	}

	public ForEachProcessor getProcessorAt(int index) {
		return processors[index];
	}
}
