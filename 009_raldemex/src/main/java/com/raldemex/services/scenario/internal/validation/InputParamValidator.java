/*
 * Validates a map of scenario input values against per-parameter constraints taken from a
 * ScenarioDefinition. The constructor parses each constraint string into a ValidationConfigModel
 * keyed by parameter name. validateParameters then walks the supplied values, rejects unknown
 * names, and hands each entry to a type-specific check chosen from the model's type. Checks return
 * a localized message or null, and the string check rewrites the entry's value by trimming and
 * case change, so the caller's map can change even when validation fails. Failures are gathered
 * into an InvalidInputParameterException, thrown at the first failure or after all entries.
 */
package com.raldemex.services.scenario.internal.validation;

import static com.raldemex.services.scenario.internal.validation.IValidationConstants.*;

import com.raldemex.event.parser.DecimalFieldValue;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.internal.ScenarioDefinition;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InputParamValidator {

	private static final Logger LOGGER = Logger.getLogger(InputParamValidator.class);

	/**
	 * Kept for its id in log messages and for its parameter names, which validateParameters checks
	 * supplied names against.
	 */
	private ScenarioDefinition scenarioDefiniton;
	// List should be in same order as param names.
	private List<ValidationConfigModel> validationConfigModels;
	// Map allows lookup.
	private Map<String, ValidationConfigModel> validationConfigModelsMap;

	public InputParamValidator(ScenarioDefinition scenarioDefinition) {

		assert (null != scenarioDefinition) : "scenarioDefinition parameter must be non-null.";

		if (LOGGER.debugEnabled()) {

			LOGGER
					.debug("InputParamValidator.<init> - constructing new validator for scenarioId: "
							+ scenarioDefinition.getId());

		}

		scenarioDefiniton = scenarioDefinition;
		createValidationConfigModels();
	}

	/**
	 * Builds both collections in one pass, pairing names and constraint strings purely by
	 * iteration position, so the names set must iterate in the same order as the constraints list.
	 * The loop stops at the shorter of the two: with three names and two constraint strings, the
	 * third name gets no model, and its values later pass unchecked.
	 */
	private void createValidationConfigModels() {

		final List<String> constraintsList = scenarioDefiniton.getInputParameterConstraints();
		validationConfigModels = new ArrayList<ValidationConfigModel>(constraintsList.size());
		validationConfigModelsMap = new LinkedHashMap<String, ValidationConfigModel>(constraintsList
				.size());

		String constraintsString = null;
		String paramName = null;
		ValidationConfigModel validationConfigModel = null;

		/*
		 * Param names and their constraints are paired up by iteration order.
		 */
		final Iterator<String> namesIter = scenarioDefiniton.getInputParameterNames().iterator();
		final Iterator<String> constraintsIter = constraintsList.iterator();

		while (constraintsIter.hasNext() && namesIter.hasNext()) {

			constraintsString = constraintsIter.next();
			paramName = namesIter.next();

			validationConfigModel = ValidationConfigModel.parse(constraintsString);
			validationConfigModels.add(validationConfigModel);
			validationConfigModelsMap.put(paramName, validationConfigModel);

			if (LOGGER.debugEnabled()) {

				LOGGER.debug("InputParamValidator.createValidationConfigModels() - scenarioId=\""
						+ scenarioDefiniton.getId() + "\", paramName=\"" + paramName + "\" - "
						+ validationConfigModel);

			}
		}
	}

	/**
	 * Null or empty input returns without throwing. With stopAtFirstError set, the same exception
	 * is thrown at the first failure, holding just that one message; otherwise every entry is
	 * checked and all messages are gathered. The edit flag makes immutable and constant parameters
	 * fail on any supplied value.
	 */
	public void validateParameters(Map<String, Object> inputParamValues, boolean stopAtFirstError,
			boolean edit) throws InvalidInputParameterException {

		if (null == inputParamValues || 0 == inputParamValues.size()) {

			if (LOGGER.debugEnabled()) {

				LOGGER.debug("InputParamValidator.validateParameters() - scenarioId=\""
						+ scenarioDefiniton.getId() + "\" - no values supplied - nothing to validate.");

			}

			return;
		}

		final Set<String> inputParamNames = scenarioDefiniton.getInputParameterNames();
		Iterator<Map.Entry<String, Object>> valuesIter = null;
		Map.Entry<String, Object> entry = null;
		String paramName = null;

		String lastErrorParamName = null;
		String lastLocalizedError = null;
		String localizedError = null;

		final InvalidInputParameterException validationException = new InvalidInputParameterException(
				"Invalid input parameter(s). Exception contains ValidationFailureMessage(s).");

		valuesIter = inputParamValues.entrySet().iterator();

		while (valuesIter.hasNext()) {

			entry = valuesIter.next();
			paramName = entry.getKey();

			// A name the scenario does not declare is recorded as a failure and skipped, because
			// it has no constraints to check against.
			if (!inputParamNames.contains(paramName)) {

				lastErrorParamName = paramName;
				lastLocalizedError = getResource(KEY_NONEXISTENT_PARAMETER);
				validationException.addValidationFailureMessage(paramName, lastLocalizedError);

				if (stopAtFirstError) {

					throw validationException;

				}
				continue;
			}

			// The entry itself is passed so the string check can replace the value through
			// setValue, which writes back into the caller's map.
			if (null != (localizedError = validateSingleParameterValue(entry, edit))) {

				/*
				 * Something failed validation - stop or record and move on, depending on
				 * flag.
				 */
				lastErrorParamName = paramName;
				lastLocalizedError = localizedError;
				validationException.addValidationFailureMessage(paramName, localizedError);

				if (stopAtFirstError) {

					throw validationException;

				}
			}
		}

		// Reached with failures only when stopAtFirstError is false, because otherwise the first
		// failure has already thrown.
		if (validationException.containsValidationFailureMessages()) {

			// Exactly one failure is rethrown as a fresh exception whose message names the
			// parameter and its error, built from the last-error variables. Two or more failures
			// throw the collected exception with its generic message.
			if (!(validationException.getValidationFailureMessages().size() > 1)) {

				final InvalidInputParameterException singleValidationException = new InvalidInputParameterException(
						"Invalid input parameter. Exception contains ValidationFailureMessage for param \""
								+ lastErrorParamName + "\": " + lastLocalizedError);
				singleValidationException.addValidationFailureMessage(lastErrorParamName,
						lastLocalizedError);
				throw singleValidationException;

			}
			throw validationException;

		}
	}

	/**
	 * Returns null when the value passes and the message text when it fails; a parameter with no
	 * parsed model passes whatever its value.
	 */
	private String validateSingleParameterValue(Map.Entry<String, Object> param, boolean edit) {

		final String paramName = param.getKey();

		final ValidationConfigModel validationConfig = validationConfigModelsMap.get(paramName);

		if (null == validationConfig) {

			// No validation config for this param - always pass.
			if (LOGGER.debugEnabled()) {

				LOGGER
						.debug("InputParamValidator.validateSingleParameterValue() - No validation config available for paramName: \""
								+ paramName + "\".");

			}

			return null;
		}

		// The mutability check comes before any type check, so an immutable or constant parameter
		// fails an edit even when its value is valid.
		if (edit) {

			final String mutable = validationConfig.getMutability();
			if (IMMUTABLE.equals(mutable) || CONSTANT.equals(mutable)) {
				return getResource(KEY_FIXED_OR_IMMUTABLE, new String[] { paramName });

			}
		}

		// The type decides which Java class the value must have: STRING and ENUMERATION need a
		// String, INTEGER a Long, FLOAT any Number, BOOLEAN a Boolean and DECIMAL a
		// DecimalFieldValue. A type string matching none of these gets a plain, non-localized
		// message instead of a bundle lookup.
		final String paramType = validationConfig.getType();
		String errorMsg = null;

		if (STRING.equals(paramType)) {

			errorMsg = validateString(param, validationConfig);

		} else if (INTEGER.equals(paramType)) {

			errorMsg = validateInteger(param, validationConfig);

		} else if (FLOAT.equals(paramType)) {

			errorMsg = validateFloat(param, validationConfig);

		} else if (ENUMERATION.equals(paramType)) {

			errorMsg = validateEnumeration(param, validationConfig);

		} else if (BOOLEAN.equals(paramType)) {

			errorMsg = validateBoolean(param, validationConfig);

		} else if (DECIMAL.equals(paramType)) {

			errorMsg = validateDouble(param, validationConfig);

		} else {

			errorMsg = "Internal Error - unknown parameter type. Param name: \"" + paramName
					+ "\", Type: \"" + paramType + "\"";

		}

		if (null != errorMsg && LOGGER.debugEnabled()) {

			LOGGER
					.debug("InputParamValidator.validateSingleParameterValue() - Returning failure message. paramName: \""
							+ paramName + "\", Message: \"" + errorMsg + "\".");
		}

		return errorMsg;
	}

	/**
	 * Trimming happens before the length checks, so lengths are measured on the trimmed text: with
	 * trim on and minlength 3, "  ab  " becomes "ab" of length 2 and fails. A non-String value
	 * fails before any rewrite.
	 */
	private String validateString(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();
		String stringValue = null;

		if (LOGGER.debugEnabled()) {
			LOGGER.debug("InputParamValidator.validateString() - " + paramName);

		}

		if (!(paramValue instanceof String)) {

			errorMsg = getResource(KEY_NOT_A_STRING);
			return errorMsg;
		}

		stringValue = (String) paramValue;

		// Override the supplied params value to suit validation requirements.
		if (validationConfig.getTrimWhitespace()) {

			// The trimmed text replaces the entry's value even if a later length check fails.
			stringValue = stringValue.trim();
			param.setValue(stringValue);

		}

		// When both bounds are set, either failure yields the range message with the minimum and
		// maximum. For example, minlength 2 and maxlength 5 with "abcdefg" (length 7) gives the
		// range message with 2 and 5.
		if (null != validationConfig.getMaximumLength()) {

			final int max = validationConfig.getMaximumLength().intValue();

			if (stringValue.length() > max) {

				if (null != validationConfig.getMinimumLength()) {

					errorMsg = getResource(KEY_RANGE_LENGTH, new Object[] { validationConfig
							.getMinimumLength(), validationConfig.getMaximumLength() });

				} else {

					errorMsg = getResource(KEY_MAX_LENGTH, new Object[] { validationConfig
							.getMaximumLength() });

				}
			}
		}

		if (null != validationConfig.getMinimumLength()) {

			final int min = validationConfig.getMinimumLength().intValue();

			if (stringValue.length() < min) {

				if (null != validationConfig.getMaximumLength()) {

					errorMsg = getResource(KEY_RANGE_LENGTH, new Object[] { validationConfig
							.getMinimumLength(), validationConfig.getMaximumLength() });

				} else {

					errorMsg = getResource(KEY_MIN_LENGTH, new Object[] { validationConfig
							.getMinimumLength() });

				}
			}
		}

		// Override the supplied params value to suit validation requirements.

		if (UPPER_CASE.equals(validationConfig.getStringCase())) {
			// Case conversion runs after the length checks, whatever their outcome, and replaces
			// the entry's value. It uses String's default-locale toUpperCase and toLowerCase, and
			// mixed case leaves the value alone.
			stringValue = stringValue.toUpperCase();
			param.setValue(stringValue);


		} else if ( LOWER_CASE.equals(validationConfig.getStringCase()) ) {

			stringValue = stringValue.toLowerCase();
			param.setValue(stringValue);

		}

		return errorMsg;
	}

	/**
	 * Only a Long value is accepted, so an Integer fails with the not-a-long message. Bounds are
	 * read with longValue, which truncates a fractional Double bound: a maxvalue of 9.7 acts as 9.
	 * With minvalue 1 and maxvalue 9, a value of 10 gets the range message.
	 */
	private String validateInteger(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();
		long longValue = -1L;

		if (LOGGER.debugEnabled()) {

			LOGGER.debug("InputParamValidator.validateInteger() - " + paramName);

		}

		if (!(paramValue instanceof Long)) {

			errorMsg = getResource(KEY_NOT_A_LONG);
			return errorMsg;
		}

		longValue = ((Long) paramValue).longValue();

		if (null != validationConfig.getMaximumValue()) {

			final long max = validationConfig.getMaximumValue().longValue();

			if (longValue > max) {

				if (null != validationConfig.getMinimumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MAX_VALUE, new Object[] { validationConfig
							.getMaximumValue() });

				}
			}
		}

		if (null != validationConfig.getMinimumValue()) {

			final long min = validationConfig.getMinimumValue().longValue();

			if (longValue < min) {

				if (null != validationConfig.getMaximumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MIN_VALUE, new Object[] { validationConfig
							.getMinimumValue() });

				}
			}
		}

		return errorMsg;
	}

	/**
	 * Accepts any Number, including Long and Integer, and compares it with the bounds as doubles;
	 * the choice between the range, max and min messages follows the same pattern as the integer
	 * check.
	 */
	private String validateFloat(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();
		double doubleValue = -1.0D;

		if (LOGGER.debugEnabled()) {

			LOGGER.debug("InputParamValidator.validateFloat() - " + paramName);

		}

		if (!(paramValue instanceof Number)) {

			errorMsg = getResource(KEY_NOT_A_DOUBLE);
			return errorMsg;
		}

		doubleValue = ((Number) paramValue).doubleValue();

		if (null != validationConfig.getMaximumValue()) {

			final double max = validationConfig.getMaximumValue().doubleValue();

			if (doubleValue > max) {

				if (null != validationConfig.getMinimumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MAX_VALUE, new Object[] { validationConfig
							.getMaximumValue() });

				}
			}
		}

		if (null != validationConfig.getMinimumValue()) {

			final double min = validationConfig.getMinimumValue().doubleValue();

			if (doubleValue < min) {

				if (null != validationConfig.getMaximumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MIN_VALUE, new Object[] { validationConfig
							.getMinimumValue() });

				}
			}
		}

		return errorMsg;
	}

	/**
	 * Serves the DECIMAL type: the value must be a DecimalFieldValue, and its getFloatValue result
	 * is compared with the bounds as a double.
	 */
	private String validateDouble(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();
		double doubleValue = -1.0D;

		if (LOGGER.debugEnabled()) {

			LOGGER.debug("InputParamValidator.validateDouble() - " + paramName);

		}

		if (!(paramValue instanceof DecimalFieldValue)) {

			errorMsg = getResource(KEY_NOT_A_DECIMAL);
			return errorMsg;
		}


		doubleValue = ((DecimalFieldValue) paramValue).getFloatValue();

		if (null != validationConfig.getMaximumValue()) {

			final double max = validationConfig.getMaximumValue().doubleValue();

			if (doubleValue > max) {

				if (null != validationConfig.getMinimumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MAX_VALUE, new Object[] { validationConfig
							.getMaximumValue() });

				}
			}
		}

		if (null != validationConfig.getMinimumValue()) {

			final double min = validationConfig.getMinimumValue().doubleValue();

			if (doubleValue < min) {

				if (null != validationConfig.getMaximumValue()) {

					errorMsg = getResource(KEY_RANGE_VALUE, new Object[] { validationConfig
							.getMinimumValue(), validationConfig.getMaximumValue() });

				} else {

					errorMsg = getResource(KEY_MIN_VALUE, new Object[] { validationConfig
							.getMinimumValue() });

				}
			}
		}

		return errorMsg;
	}

	/**
	 * The value must equal one of the configured enumeration values by equals, so matching is
	 * case-sensitive and a non-String entry never matches. Null entries are skipped, and a null or
	 * empty list fails every value with the missing-constraints message rather than accepting it.
	 */
	private String validateEnumeration(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();
		String stringValue = null;

		if (LOGGER.debugEnabled()) {

			LOGGER.debug("InputParamValidator.validateEnumeration() - " + paramName);

		}

		if (!(paramValue instanceof String)) {

			errorMsg = getResource(KEY_NOT_A_STRING);
			return errorMsg;
		}

		stringValue = (String) paramValue;

		final Object[] enumValues = validationConfig.getEnumerationValues();

		if (null == enumValues || 0 == enumValues.length) {

			errorMsg = getResource(KEY_ENUM_MISSING_CONSTRAINTS);
			return errorMsg;
		}

		int index = -1;
		boolean found = false;

		while (null == errorMsg && ++index < enumValues.length) {

			if (null != enumValues[index] && enumValues[index].equals(stringValue)) {

				found = true;
				break;
			}
		}

		if (!found) {

			errorMsg = getResource(KEY_ENUM_VALUE);
			return errorMsg;
		}

		return errorMsg;
	}

	/**
	 * Only the value's class is checked; any Boolean passes, because no bounds apply.
	 */
	private String validateBoolean(Map.Entry<String, Object> param,
			ValidationConfigModel validationConfig) {

		String errorMsg = null;
		final String paramName = param.getKey();
		final Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) {

			LOGGER.debug("InputParamValidator.validateBoolean() - " + paramName);

		}

		if (!(paramValue instanceof Boolean)) {

			errorMsg = getResource(KEY_NOT_A_BOOLEAN);
			return errorMsg;
		}

		return errorMsg;
	}

	/**
	 * Formats the localized pattern with MessageFormat, so placeholders such as {0} and {1} in the
	 * bundle text take the supplied bounds. If the pattern is malformed, the
	 * IllegalArgumentException is logged and the unformatted text is returned, so callers still
	 * get a message.
	 */
	private String getResource(String key, Object[] params) {

		final String base = getResource(key);
		String resource = base;

		try {

			resource = MessageFormat.format(base, params);

		} catch (IllegalArgumentException ile) {

			LOGGER
					.warn("InputParamValidator.getResource() - IllegalArgumentException formatting message with key=\""
							+ key + "\". Detail: " + ile.getMessage());
		}

		return resource;
	}

	/**
	 * The getBundle result is discarded; the call only tests that the bundle loads, and on any
	 * exception the key itself is returned as the message. On success, the text is read by key,
	 * with the key passed again as the last argument.
	 */
	private String getResource(String key) {

		try {

			I18N.getBundle(RESOURCE_BUNDLE, IValidationConstants.class.getClassLoader());

		} catch (Exception e) {

			/*
			 * The bundle could not be loaded. Log the relevant messages and just return
			 * the key.
			 */
			LOGGER.error("Could not retrieve ScenarioValidationResources Bundle");
			LOGGER.debug("Error was:", e);

			return key;

		}

		return I18N.getString(RESOURCE_BUNDLE, key, key);

	}
}
