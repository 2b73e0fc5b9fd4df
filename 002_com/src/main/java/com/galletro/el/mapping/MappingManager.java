package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.context.RuleContextFactory;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.impl.DefaultMappingRuleExecutor;
import com.galletro.el.mapping.log.RulesLogMessageMap;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.mapping.model.impl.XMLBasedRuleModelBuilder;
import com.galletro.el.util.MappingConstants;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.w3c.dom.Element;

/**
 * <code>MappingManager</code> class.<br>
 * This is primary mapping service class providing all the necessary
 * methods required by EL Engine to support data mapping between different
 * document formats.
 */
public class MappingManager {

    /**
     * MappingRuleList to cache MappingRules.
     */
    private MappingRuleList                 map_ruleList = null;

    /**
     * Logger instance.
     */
    private Logger LOG = Logger.getLogger(this.getClass());



    /**
     * Default constructor
     */
    public MappingManager() {
    	// Each manager keeps its own rule list, while the builder and executor below are shared
    	// statics.
    	map_ruleList = new MappingRuleList();
    }


    /*Thread safe lazy initialzed mapping rule model builder class.*/
    private static Object sync_object = new Object();

    /**
	 * model builder for map rule..
	 */
    private static RuleModelBuilder ruleModelBuilder = null;

    /**
	 * execute rule action instance.
	 */
    private static MappingRuleExecutor mappingRuleExecutor = null;

    /**
     * Create instance of map and add it to the rule list.
     * @param ruleElement root r:rule element
     * @param mappingContext context information for mapping
     * @return MappingRule instance
     * @throws MappingException
     */
    public MappingRule createMap(Element ruleElement,
                                 MappingContext mappingContext)
    throws MappingException {

        MappingRule maprule = createMappingRule(ruleElement, mappingContext);
        // A null rule from the builder is treated as an error instead of being added.
        if (maprule != null) {
        	addMappingRule(maprule); //no use for making this call if null
        }else{
        	throw new MappingException(
        			MessageFormatter.formatMessage(null, "MAP0504", null,
                            MappingConstants.MAP_MESSAGES));
        }
        return maprule;
    }


    /**
     * Executes the map.
     */
    public void executeMap(MappingContext mapContext) {

    	executeRuleList(map_ruleList.getRules(), mapContext);
    }

    /**
     * This method is introduced to execute dynamic rules
     * @param mappingRules, mapContext
     */
    public void executeRuleList(Iterator<MappingRule> mappingRules,
    		MappingContext mapContext) {

    	if (LOG.debugEnabled()){
            LOG.debug(MessageFormatter.formatMessage(null,
                    "MAP004", null,
                    MappingConstants.MAP_MESSAGES));
        }

        boolean clearMappingContext = false;

        // Only the outermost run on this thread installs the context, so nested runs keep the
        // outer one and do not remove it.
        if (ThreadLocalContexts.getThreadLocalContext("MAPPING_CONTEXT") ==
            null) {
            ThreadLocalContexts.setThreadLocalContext("MAPPING_CONTEXT",
                mapContext);

            clearMappingContext = true;
        }

        try{
            MappingRuleExecutor  mappingRuleExecutor = getMappingRuleExecutor();

            RulesLogMessageMap logQueueMap = mapContext.getLogMapForCurrentRules();

            while(mappingRules.hasNext()){

                MappingRule rule = mappingRules.next();

                Queue<LogMessageInfo> messageInfoQueue = null;

                // Each rule gets its own queue, so its messages can be filed under that rule's
                // info.
                if (logQueueMap != null) {
                    messageInfoQueue = new LinkedList<LogMessageInfo>();

                    logQueueMap.setCurrentRuleQueue(messageInfoQueue);
                }


                // A failing rule is caught here so the remaining rules still run.
                try {
                    RuleContext ruleContext =
                        RuleContextFactory.getRuleContext(rule);

                    ThreadLocalContexts.setThreadLocalContext("RULE_CONTEXT",
                        ruleContext);

                    mappingRuleExecutor.execute(rule, mapContext, ruleContext);
                } catch (Exception e) {

                    // With no queue the error is logged at once; otherwise it is queued with the
                    // rule's other messages.
                    if (logQueueMap == null || messageInfoQueue == null) {
                        LOG.error(MessageFormatter.formatMessage(null, "MAP001",
                                    new String[] { rule.toString() },
                                    MappingConstants.MAP_MESSAGES), e);
                    } else {
                        LogMessageInfo messageInfo =
                            new DefaultLogMessageInfo(MessageFormatter.formatMessage(null,
                                    "MAP001",
                                    new String[] { rule.toString() },
                                    MappingConstants.MAP_MESSAGES),
                                LogMessageInfo.Severity.ERROR, e);

                        messageInfoQueue.add(messageInfo);

                        // Detaches the queue after a failure; the finally block still files its
                        // contents.
                        logQueueMap.setCurrentRuleQueue(null);
                    }

                } finally {
                    // The rule context is cleared after every rule, whether or not it failed.
                    ThreadLocalContexts.clearThreadLocalContext("RULE_CONTEXT");
                    // Empty queues are not filed, so rules without messages leave no entry.
                    if (logQueueMap != null && messageInfoQueue != null &&
                        !messageInfoQueue.isEmpty()) {
                        logQueueMap.addQueue(rule.getRuleInfo(),
                            messageInfoQueue);
                    }
                }
    		}
    	} finally {
	    	//remove mapping context
	    	if (clearMappingContext) {
	    	    ThreadLocalContexts.clearThreadLocalContext("MAPPING_CONTEXT");
	    	}
                //clear thread local cache
                ThreadLocalContexts.clearThreadLocalContext(mapContext.getThreadLocalKeyToClear());
    	}
    }

    /**
     * Add a MappingRule to the rule list.
     * A null rule is logged as an error and not added.
     *
     * @param maprule The mapping rule.
     * @throws MappingException
     */
    public void addMappingRule(MappingRule maprule)
    throws MappingException{

		// Null is only logged; no exception is thrown despite the declared MappingException.
		if(maprule==null){
                    LOG.error(MessageFormatter.formatMessage(null,
                            "MAP0510", null,
                            MappingConstants.MAP_MESSAGES));
		}
		else {
	        map_ruleList.addRule(maprule);
		}
    }

    /**
     * Create instance of MappingRule
     * @param ruleElement r:rule element
     * @param mappingContext context information for mapping
     * @return MappingRule instance
     *
     * @throws MappingException
     */
    private MappingRule createMappingRule(Element ruleElement,
        MappingContext mappingContext) throws MappingException {

        MappingRule maprule = null;
        RuleModelBuilder ruleModelBuilder = getRuleModelBuilder();

    	maprule = ruleModelBuilder.build(ruleElement, mappingContext);

        return maprule;
    }


    /**
     * MapRule impl method to get rule model or modelbuilder
     * @return ruleModelBuilder
     */
	private RuleModelBuilder getRuleModelBuilder(){
    	// Double-checked lazy creation under the shared lock, so concurrent first calls build one
    	// instance.
    	if(ruleModelBuilder == null){
    		synchronized (sync_object) {
				if (ruleModelBuilder == null){
					ruleModelBuilder = new XMLBasedRuleModelBuilder();
				}
			}
    	}
		return ruleModelBuilder;
    }


    /**
     * MapRule impl method to get rule executor
     * @return mappingRuleExecutor
     */
	private MappingRuleExecutor getMappingRuleExecutor(){
		if (mappingRuleExecutor == null) {
			synchronized (sync_object) {
				// Shares sync_object with the builder, so both lazy creations use the same lock.
				if (mappingRuleExecutor == null) {
					mappingRuleExecutor = new DefaultMappingRuleExecutor();
				}
			}
		}

    	return mappingRuleExecutor;
    }
}
