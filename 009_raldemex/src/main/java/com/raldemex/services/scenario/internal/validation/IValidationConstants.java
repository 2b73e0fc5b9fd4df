/*
 * Shared constants for scenario input validation. They cover the element and attribute names of a
 * validation definition, the allowed values of its type, mutability and string-case settings, and
 * the default settings. They also give the resource bundle name and message keys used to look up
 * localized failure messages. The validator in this package imports them statically.
 */
package com.raldemex.services.scenario.internal.validation;

public interface IValidationConstants {

	/**
	 * Element and attribute names of a validation definition, one for each configurable setting.
	 */
	public static final String VALIDATION_ELEMENT = "validation";
	public static final String ENUMERATION_ELEMENT = "enumeration";
	public static final String ENUM_VALUE_ELEMENT = "enumvalue";
	public static final String LABEL_ATTRIBUTE = "label";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String MIN_LENGTH_ATTRIBUTE = "minlength";
	public static final String MAX_LENGTH_ATTRIBUTE = "maxlength";
	public static final String MIN_VALUE_ATTRIBUTE = "minvalue";
	public static final String MAX_VALUE_ATTRIBUTE = "maxvalue";
	public static final String UNIQUE_ATTRIBUTE = "unique";
	public static final String MUTABILITY_ATTRIBUTE = "mutability";
	public static final String STRING_CASE_ATTRIBUTE = "stringcase";
	public static final String TRIM_WHITESPACE_ATTRIBUTE = "trim";

	/**
	 * Values of the type attribute; the validator chooses its per-type check by comparing the
	 * configured type with these strings.
	 */
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String FLOAT = "float";
	public static final String DECIMAL = "decimal";
	public static final String NUMBER = "number";
	public static final String ENUMERATION = "enumeration";
	public static final String BOOLEAN = "boolean";

	public static final String DEFAULT_TYPE = STRING;

	/**
	 * Values of the mutability attribute; when an edit is validated, IMMUTABLE and CONSTANT
	 * parameters are rejected whatever value is supplied.
	 */
	public static final String MUTABLE = "mutable";
	public static final String IMMUTABLE = "immutable";
	public static final String CONSTANT = "constant";

	public static final String DEFAULT_MUTABILITY = MUTABLE;

	/**
	 * Values of the stringcase attribute; UPPER_CASE and LOWER_CASE make the validator rewrite a
	 * string value to that case, while MIXED_CASE leaves it as given.
	 */
	public static final String UPPER_CASE = "upper";
	public static final String LOWER_CASE = "lower";
	public static final String MIXED_CASE = "mixed";

	public static final String DEFAULT_STRING_CASE = MIXED_CASE;
	public static final boolean DEFAULT_UNIQUENESS = false;
	public static final boolean DEFAULT_TRIM_WHITESPACE = true;

	/**
	 * A null bound means no limit: the validator skips any length or value check whose bound is
	 * null.
	 */
	public static final Integer DEFAULT_MINIMUM_LENGTH = null;
	public static final Integer DEFAULT_MAXIMUM_LENGTH = null;

	public static final Number DEFAULT_MINIMUM_VALUE = null;
	public static final Number DEFAULT_MAXIMUM_VALUE = null;
	public static final boolean DEFAULT_WHOLE_NUMBER = false;

	public static final Object[] DEFAULT_ENUMERATION_VALUES = null;

	public static final String VALUE_TYPE_LITERAL = "literal";
	public static final String VALUE_TYPE_BLOCK_OUTPUT = "block-output";
	public static final String VALUE_TYPE_SCENARIO_VARIABLE = "variable";

	/**
	 * Resolves to this package's name followed by .ScenarioValidationResources, so the bundle is
	 * looked up in the same package as these classes.
	 */
	public static final String RESOURCE_BUNDLE = IValidationConstants.class.getPackage().getName()
			+ ".ScenarioValidationResources";

	/**
	 * Message keys in that bundle; the range keys are used when both bounds are set and receive
	 * the minimum and maximum as MessageFormat arguments, while the single min and max keys
	 * receive one bound.
	 */
	public static final String KEY_NOT_A_STRING = "validation.string.not_a_string";
	public static final String KEY_NOT_A_LONG = "validation.long.not_a_long";
	public static final String KEY_NOT_A_DOUBLE = "validation.double.not_a_double";
	public static final String KEY_NOT_A_BOOLEAN = "validation.boolean.not_a_boolean";
	public static final String KEY_NOT_A_DECIMAL = "validation.double.not_a_decimal";

	public static final String KEY_NONEXISTENT_PARAMETER = "validation.NONEXISTENT_PARAMETER";
	public static final String KEY_FIXED_OR_IMMUTABLE = "validation.fixed_or_immutable";

	public static final String KEY_MAX_LENGTH = "validation.string.max_length";
	public static final String KEY_MIN_LENGTH = "validation.string.min_length";
	public static final String KEY_RANGE_LENGTH = "validation.string.range_length";

	public static final String KEY_MAX_VALUE = "validation.number.max_value";
	public static final String KEY_MIN_VALUE = "validation.number.min_value";
	public static final String KEY_RANGE_VALUE = "validation.number.range_value";

	public static final String KEY_ENUM_MISSING_CONSTRAINTS = "validation.enumeration.missing_constraints";
	public static final String KEY_ENUM_VALUE = "validation.enumeration.value";

}
