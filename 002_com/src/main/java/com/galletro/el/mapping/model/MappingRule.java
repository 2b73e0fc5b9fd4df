package com.galletro.el.mapping.model;

import javax.xml.namespace.QName;

/**
 * The Interface MappingRule declares a generic type that is part of the static mapping model.
 */
public interface MappingRule {

    /**
     * Default rule id.
     */
    String DEFAULT_RULE_ID = "DEFAULT_RULE_ID";

    /**
     * Default rule type.
     */
    String DEFAULT_RULE_TYPE = "DEFAULT_RULE_TYPE";

    /**
     * Marker for a rule whose type is not known.
     */
    String UNKOWN_RULE_TYPE = "UNKOWN_RULE_TYPE";

    String DEFAULT_LOCAL_NAME = "rule";

    /**
     * Namespace under which a rule element is expected; the local name is shared with OLD_QNAME,
     * so the two differ only by namespace URI.
     */
    QName DEFAULT_QNAME = new QName("http://www.raldemex.com/schema/mapping/1.0", DEFAULT_LOCAL_NAME);

    /**
     * Second namespace for the same "rule" local name, which lets a rule element be matched under
     * either QName.
     */
    QName OLD_QNAME = new QName("http://www.galletro.com/caf/mapping1.0", DEFAULT_LOCAL_NAME);
    
    /**
     * Name of the collection marker, kept here beside the rule names.
     */
    String COLLECTION = "collection";
    
    /**
     * Gets the rule type.
     *
     * @return the rule type
     */
    String getRuleType();

    /**
     * Sets the rule type.
     *
     * @param type the new rule type
     */
    void setRuleType(String type);

    /**
     * Sets the q name.
     *
     * @param qname the new q name
     */
    void setQName(QName qname);

    /**
     * Gets the q name.
     *
     * @return the q name
     */
    QName getQName();

    /**
     * Gets the rule id.
     *
     * @return the rule id
     */
    String getRuleId();

    /**
     * Sets the rule id.
     *
     * @param ruleId the new rule id
     */
    void setRuleId(String ruleId);

    /**
     * Sets the rule info.
     *
     * @param ruleInfo the new rule info
     */
    void setRuleInfo(RuleInfo ruleInfo);

    /**
     * Gets the rule info.
     *
     * @return the rule info
     */
    RuleInfo getRuleInfo();

}
