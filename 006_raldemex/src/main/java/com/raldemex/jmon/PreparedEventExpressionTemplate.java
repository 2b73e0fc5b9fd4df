package com.raldemex.jmon;

import com.raldemex.jmon.internal.CorrelatorSupport;

import java.io.Serializable;

/**
 * A class representing an event expression that can be used for listening for a
 * specific event pattern, but the values of which may be modified through
 * numbered field placeholders. A template can be instantiated into a real
 * expression using those values and a match listener then registered against
 * it.
 */

public class PreparedEventExpressionTemplate implements Serializable {
	
	/** The string which represents the event expression template. */
	private String template;
	
	/** Whether the template has already been created in the correlator. */
	private boolean instantiated;
	
	/**
	 * Constructor used to instantiate the object.
	 * @param templateString the String representation to instantiate.
	 */
	public PreparedEventExpressionTemplate(String templateString) {
		this.template=templateString;
		instantiated=false;
	}

	/** Retrieves the string which represents the event expression template. 
	 * @return templateString the string which represents the event expression template. 
	 */
	public String getTemplateString() {
		return this.template;
	}

	/**
	 * the string representation of the template.
	 * @return templateString the string which represents the event expression template. 
	 */
	public String toString() {
		return getTemplateString();
	}

	/** Produces a {@link PreparedEventExpression} based on this template.
	 * @return a new prepared expression instance
	 */
	public PreparedEventExpression getInstance(){
		// Each call gives a new instance, but the template itself is created in the correlator
		// only once per object.
		PreparedEventExpression instance = new PreparedEventExpression(this);
		if(!instantiated){
			CorrelatorSupport.createPreparedExpressionTemplate(this);
			// The flag is set only after creation returns, so if creation throws, the next call
			// tries again.
			instantiated=true;
		}
		return instance;
	}	
}
