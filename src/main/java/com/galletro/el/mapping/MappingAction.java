package com.galletro.el.mapping;

/**
 * A transformation run on a rule's source value before it is written to the target.
 */
public interface MappingAction {

	/**
	 * @param data the source value
	 * @param resources the action's resources (e.g. the XPath expression); elements may be null
	 * @param mappingContext the mapping context, may be null
	 * @return the transformed value
	 * @throws MappingActionException if the action fails
	 */
	Object doAction(Object data, String[] resources, MappingContext mappingContext) throws MappingActionException;
}
