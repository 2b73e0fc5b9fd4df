package com.galletro.el.mapping.log;

import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.model.RuleInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The messages of the rules of one mapping run, by rule, plus the queue of the rule that runs now.
 */
public class RulesLogMessageMap {

	/**
	 * LinkedHashMap keeps rules in the order they were first filed; a rule filed again keeps its
	 * first position.
	 */
	private final Map<RuleInfo, Queue<LogMessageInfo>> queues = new LinkedHashMap<RuleInfo, Queue<LogMessageInfo>>();

	private Queue<LogMessageInfo> currentRuleQueue;

	public void setCurrentRuleQueue(Queue<LogMessageInfo> queue) {
		this.currentRuleQueue = queue;
	}

	public Queue<LogMessageInfo> getCurrentRuleQueue() {
		return currentRuleQueue;
	}

	/**
	 * Files a rule's messages; a second queue for the same rule is appended to the first.
	 */
	public void addQueue(RuleInfo ruleInfo, Queue<LogMessageInfo> queue) {
		Queue<LogMessageInfo> existing = queues.get(ruleInfo);
		// Appending keeps the earlier messages of a rule that is filed more than once. Filing the
		// same queue again only re-puts it, so its messages are not doubled.
		if (existing != null && existing != queue) {
			existing.addAll(queue);
		} else {
			queues.put(ruleInfo, queue);
		}
	}

	/**
	 * @return the filed messages by rule, in filing order
	 */
	public Map<RuleInfo, Queue<LogMessageInfo>> getLogMessageQueues() {
		// The live map is returned, so changes made by the caller change this object.
		return queues;
	}

	public boolean isEmpty() {
		return queues.isEmpty();
	}
}
