package com.raldemex.services.scenario;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DecimalFieldType;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.StringFieldType;

/**
 * The type of a scenario input or output parameter. Values travel as EPL literals of the field
 * type {@link #getMonitorScriptFieldType()} (an enumeration travels as a string).
 */
public enum ParameterTypeEnum {
	STRING("string", StringFieldType.TYPE),
	INTEGER("integer", IntegerFieldType.TYPE),
	FLOAT("float", FloatFieldType.TYPE),
	DECIMAL("decimal", DecimalFieldType.TYPE),
	BOOLEAN("boolean", BooleanFieldType.TYPE),
	/**
	 * ENUMERATION shares STRING's field type, so its values are written and parsed as plain
	 * strings. Nothing can map a field type back to one of these two parameter types.
	 */
	ENUMERATION("enumeration", StringFieldType.TYPE);

	private final String scenarioType;
	private final FieldType<?> fieldType;

	private ParameterTypeEnum(String scenarioType, FieldType<?> fieldType) {
		this.scenarioType = scenarioType;
		this.fieldType = fieldType;
	}

	/**
	 * @return the name of the type in scenario definitions, e.g. "integer"
	 */
	public String getScenarioType() {
		return scenarioType;
	}

	/**
	 * @return the event field type the values of this type are written and parsed with
	 */
	public FieldType<?> getMonitorScriptFieldType() {
		return fieldType;
	}

	/**
	 * @param scenarioType the name of a type in a scenario definition: string, integer, float,
	 * decimal, boolean or enumeration
	 * @return the type
	 * @throws ScenarioServiceException if the name is no scenario type
	 */
	public static ParameterTypeEnum fromScenarioType(String scenarioType) {
		for (ParameterTypeEnum t : values()) {
			// The name must match exactly, including case. A null name matches nothing and ends in
			// the exception, not in a NullPointerException.
			if (t.scenarioType.equals(scenarioType)) return t;
		}
		// This exception is unchecked, so an unknown type propagates out of whatever parses the
		// definition.
		throw new ScenarioServiceException("Unknown scenario parameter type: " + scenarioType);
	}
}
