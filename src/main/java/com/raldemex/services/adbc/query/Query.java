package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.IDataService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query given as SQL text.
 */
public class Query extends BaseQuery {

	/** Extra parameter carrying the transform name (guess: StartQuery has no field of its own for it). */
	public static final String EXTRA_PARAM_TRANSFORM_NAME = "transformName";
	/** Prefix of the extra parameters carrying the transform parameters. */
	public static final String EXTRA_PARAM_TRANSFORM_PARAMETER_PREFIX = "transformParameter.";

	private final String queryString;
	/**
	 * Never null, because the setter maps null to "". getExtraParams tests isEmpty() to decide
	 * whether a transform is set.
	 */
	private String transformName = "";
	private Map<String, String> transformParameters = new LinkedHashMap<String, String>();

	public Query(IDataService dataService, String serviceId, long databaseId, String name, String description,
			String queryString, String eventType, String timeColumn, Map<String, String> extraParams) {
		super(dataService, serviceId, databaseId, name, description, eventType, timeColumn, extraParams);
		this.queryString = queryString;
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public boolean isNamedQuery() {
		return false;
	}

	public String getTransformName() {
		return transformName;
	}

	public void setTransformName(String transformName) {
		this.transformName = transformName == null ? "" : transformName;
	}

	public Map<String, String> getTransformParameters() {
		return transformParameters;
	}

	public void setTransformParameters(Map<String, String> transformParameters) {
		// Copied, so the caller's map can change afterwards without affecting this query; null
		// becomes an empty map.
		this.transformParameters = transformParameters == null ? new LinkedHashMap<String, String>()
				: new LinkedHashMap<String, String>(transformParameters);
	}

	/**
	 * @return the extra parameters, with the transform name and parameters when a transform is set
	 */
	@Override
	public Map<String, String> getExtraParams() {
		Map<String, String> map = super.getExtraParams();
		// The transform parameters are added only when a transform name is set.
		if (!transformName.isEmpty()) {
			map.put(EXTRA_PARAM_TRANSFORM_NAME, transformName);
			for (Map.Entry<String, String> e : transformParameters.entrySet()) {
				// Example: key "rate" becomes the extra parameter "transformParameter.rate".
				map.put(EXTRA_PARAM_TRANSFORM_PARAMETER_PREFIX + e.getKey(), e.getValue());
			}
		}
		return map;
	}
}
