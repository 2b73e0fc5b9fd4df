/*
 * Holds the mappings MappingParser builds and, on each call to execute, picks one and runs it.
 * Conditional entries are tried in the order they were added; an entry is considered only if it
 * has a block for the direction, and its condition is evaluated on a per-call context that carries
 * the current mapping context. The default entry is the fallback. After the chosen helper runs,
 * whether it returns or throws, the messages the rules logged are copied into the caller's warning
 * list and the log map is reset.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.correlator.jms.adaptersmapper.AdaptersConstants.MAP_TYPE;
import com.raldemex.util.Logger;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.mapping.LogMessageInfo;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleContextImpl;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.RuleInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The parsed mapping of one mapper: conditional mappings, each guarded by a condition per
 * direction, in document order, then the unconditional mapping. For a message it runs the first
 * mapping of the direction whose condition holds (the unconditional one always holds) and turns
 * the messages the rules left into warnings.
 */
public class ConditionalExecutionHelper {

	private static final Logger LOGGER = Logger.getLogger(ConditionalExecutionHelper.class);

	/** One mapping: its rules, its name and, for a conditional one, its compiled conditions. */
	static final class Entry {
		final String name;
		final AdaptersMappingHelper helper = new AdaptersMappingHelper();
		/**
		 * One condition per direction, because the parser compiles a conditional rule's condition
		 * separately against the source resolvers of each direction block it guards.
		 */
		final Map<MAP_TYPE, ELExpression> conditions = new EnumMap<MAP_TYPE, ELExpression>(MAP_TYPE.class);
		final Map<MAP_TYPE, ExpressionContext> conditionContexts = new EnumMap<MAP_TYPE, ExpressionContext>(MAP_TYPE.class);
		/**
		 * The directions this entry has a block for; execute never runs an entry for a direction
		 * missing here.
		 */
		final List<MAP_TYPE> directions = new ArrayList<MAP_TYPE>();
		/**
		 * Set only when the entry has a fault block, and passed as the fault name when that block
		 * runs.
		 */
		String faultName;
		final boolean conditional;

		Entry(String name, boolean conditional) {
			this.name = name;
			this.conditional = conditional;
		}
	}

	private final List<Entry> conditionalEntries = new ArrayList<Entry>();

	private final Entry defaultEntry = new Entry("(unconditional)", false);

	void addConditional(Entry entry) {
		conditionalEntries.add(entry);
	}

	Entry getDefaultEntry() {
		return defaultEntry;
	}

	/**
	 * Runs the mapping of the direction that applies to the mapping context.
	 *
	 * @param mappingContext the context holding the message or event being mapped
	 * @param mapType the direction
	 * @param warnings receives a line for each message the rules left
	 * @throws IllegalStateException when no mapping of the direction applies
	 */
	public void execute(MappingContext mappingContext, MAP_TYPE mapType, List<String> warnings) {
		Entry chosen = null;
		for (Entry entry : conditionalEntries) {
			// The first entry whose condition holds wins even if a later one also holds; a
			// condition that throws counts as false and leaves a warning.
			if (entry.directions.contains(mapType) && conditionHolds(entry, mapType, mappingContext, warnings)) {
				chosen = entry;
				break;
			}
		}
		// The unconditional entry applies only if it actually has a block for this direction.
		if (chosen == null && defaultEntry.directions.contains(mapType)) {
			chosen = defaultEntry;
		}
		if (chosen == null) {
			// The message tells apart a direction with no blocks at all from one where every
			// condition was false and no fallback exists.
			throw new IllegalStateException("No " + blockName(mapType) + " mapping applies: "
					+ (conditionalEntries.isEmpty() && !defaultEntry.directions.contains(mapType) ? "the mapping rules have no "
							+ blockName(mapType) + " block" : "no condition holds and there is no unconditional " + blockName(mapType) + " block"));
		}
		if (LOGGER.debugEnabled()) {
			LOGGER.debug("Executing " + blockName(mapType) + " mapping " + chosen.name);
		}
		try {
			switch (mapType) {
			case INPUT:
				chosen.helper.executeInputMapping(mappingContext);
				break;
			case OUTPUT:
				chosen.helper.executeOutputMapping(mappingContext);
				break;
			default:
				chosen.helper.executeFaultMapping(chosen.faultName, mappingContext);
				break;
			}
		} finally {
			// Done in finally so that messages logged by rules before a failure still reach the
			// caller.
			drainWarnings(mappingContext, warnings);
		}
	}

	private boolean conditionHolds(Entry entry, MAP_TYPE mapType, MappingContext mappingContext, List<String> warnings) {
		ELExpression condition = entry.conditions.get(mapType);
		// An entry with a block for the direction but no compiled condition for it counts as
		// holding.
		if (condition == null) {
			return true;
		}
		// The contexts put below go onto the object createELContextCopy returns, not onto the
		// template stored in the entry.
		ExpressionContext ctx = ExpressionContextFactory.createELContextCopy(entry.conditionContexts.get(mapType));
		ctx.putContext(MappingContext.class, mappingContext);
		RuleContext ruleContext = new RuleContextImpl();
		ctx.putContext(RuleContext.class, ruleContext);
		// An existing thread-local mapping context is left alone and is cleared afterwards only if
		// it was set here; the rule context is always set and always cleared.
		boolean setMappingContext = ThreadLocalContexts.getThreadLocalContext(ThreadLocalContexts.MAPPING_CONTEXT) == null;
		if (setMappingContext) {
			ThreadLocalContexts.setThreadLocalContext(ThreadLocalContexts.MAPPING_CONTEXT, mappingContext);
		}
		ThreadLocalContexts.setThreadLocalContext(ThreadLocalContexts.RULE_CONTEXT, ruleContext);
		try {
			Object value = condition.getValue(ctx);
			// A Boolean is used directly; anything else is parsed from its trimmed text, so "TRUE"
			// holds while "yes", 1 and null do not.
			return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
		} catch (RuntimeException e) {
			warnings.add("condition " + condition + " of conditional rule " + entry.name + " failed, taken as false: " + e.getMessage());
			return false;
		} finally {
			ThreadLocalContexts.clearThreadLocalContext(ThreadLocalContexts.RULE_CONTEXT);
			if (setMappingContext) {
				ThreadLocalContexts.clearThreadLocalContext(ThreadLocalContexts.MAPPING_CONTEXT);
			}
		}
	}

	private static void drainWarnings(MappingContext mappingContext, List<String> warnings) {
		RulesLogMessageMap logMap = mappingContext.getLogMapForRules();
		if (logMap == null) {
			return;
		}
		for (Map.Entry<RuleInfo, Queue<LogMessageInfo>> e : logMap.getLogMessageQueues().entrySet()) {
			for (LogMessageInfo info : e.getValue()) {
				StringBuilder sb = new StringBuilder();
				sb.append(info.getSeverity()).append(' ').append(info.getMessage());
				// The rule is appended in brackets only when the message does not already contain
				// its text, giving lines such as severity, message, [rule], then the throwable.
				if (e.getKey() != null && (info.getMessage() == null || !info.getMessage().contains(e.getKey().toString()))) {
					sb.append(" [").append(e.getKey()).append(']');
				}
				Throwable t = info.getThrowable();
				if (t != null) {
					// Falls back to toString when the throwable has no message.
					sb.append(": ").append(t.getMessage() != null ? t.getMessage() : t.toString());
				}
				warnings.add(sb.toString());
			}
		}
		// Reset so the next call does not report the same messages again.
		mappingContext.resetLogMap();
	}

	static String blockName(MAP_TYPE mapType) {
		switch (mapType) {
		case INPUT:
			return AdaptersConstants.MAP_INPUT;
		case OUTPUT:
			return AdaptersConstants.MAP_OUTPUT;
		default:
			return AdaptersConstants.MAP_FAULT;
		}
	}
}
