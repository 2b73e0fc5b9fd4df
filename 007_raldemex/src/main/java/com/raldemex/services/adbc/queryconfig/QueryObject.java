/*
 * Holds one stored query definition as a JAXB-bound bean, read from and written to XML as a query
 * element with a required name attribute and child elements for data source, database, query text,
 * return type, playback speed, transform and three parameter lists. Objects come from the
 * no-argument constructor, which JAXB uses when reading XML, from the full constructor, or from
 * createEmptyQueryObject, and each of these leaves different fields null. The setters only store
 * references, so a list handed in or returned is shared with the caller, while clone copies the
 * lists. The two static helpers turn parameter lists into ordered name-to-value maps.
 */
package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.query.Parameter;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * This class is a representation of a query to be stored in an XML file.
 * 
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "query")
public class QueryObject {

	/**
	 * Field access is set to NONE, so only fields with JAXB annotations are bound, and each
	 * element name comes from the field name unless one is given. Renaming a field therefore
	 * renames its XML element and breaks files that were already saved.
	 */
	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String datasourceName;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String serviceId;

	/**
	 * The name is the only XML attribute of the query element. NormalizedStringAdapter turns tabs
	 * and line breaks in it into spaces when the XML is read.
	 */
	@XmlAttribute(required = true)
	@XmlJavaTypeAdapter(NormalizedStringAdapter.class)
	private String name;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String databaseName;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String databaseFullName;

	/**
	 * The element is named isNamedQuery after the field, not after the isNamedQuery() getter,
	 * because binding works on fields here.
	 */
	@XmlJavaTypeAdapter(value = AdapterCDATABoolean.class, type = boolean.class)
	@XmlElement(required = true)
	private boolean isNamedQuery;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String queryName;

	@XmlJavaTypeAdapter(AdapterCDATAReturnType.class)
	@XmlElement(required = true)
	private IQuery.RETURN_TYPE returnType;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String transform;

	@XmlJavaTypeAdapter(value = AdapterCDATADouble.class, type = double.class)
	@XmlElement(required = true)
	private double speed;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String description;

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	@XmlElement(required = true)
	private String queryString;

	/**
	 * Each list sits inside its own wrapper element. Both transformParameters and extraParameters
	 * hold items named parameter, so only the wrapper name tells them apart. These fields have no
	 * initializer, so they stay null after the no-argument or name-only constructor unless the XML
	 * or a setter fills them.
	 */
	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameterData")
	private List<ParameterData> parameters;

	@XmlElementWrapper(name = "transformParameters")
	@XmlElement(name = "parameter")
	private List<Parameter> transformParameters;
	
	@XmlElementWrapper(name = "extraParameters")
	@XmlElement(name = "parameter")
	private List<Parameter> extraParameters;

	/**
	 * Unlike the other scalar fields, runUntilTime, eventType, timeColumn and flushBetweenEvents
	 * are not marked as required elements. runUntilTime also has no initializer, so it is null
	 * unless it is set.
	 */
	@XmlJavaTypeAdapter(AdapterCDATA.class)
	private String runUntilTime;
	
	@XmlJavaTypeAdapter(value = AdapterCDATABoolean.class, type = boolean.class)
	@XmlElement(required = true)
	private boolean includeTimeEvent;

	/**
	 * These empty-string initializers run with the no-argument constructor. An object read from
	 * XML that lacks one of these elements therefore holds "" and not null.
	 */
	@XmlJavaTypeAdapter(AdapterCDATA.class)
	private String eventType = "";

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	private String timeColumn = "";

	@XmlJavaTypeAdapter(AdapterCDATA.class)
	private String flushBetweenEvents = "";

	public QueryObject() {
	}

	/**
	 * The argument order differs from the field order: serviceId comes before datasourceName, and
	 * queryName before isNamedQuery. All three lists start empty and transform starts as "".
	 * runUntilTime is left null, and a null eventType or timeColumn becomes "". flushBetweenEvents
	 * is stored as passed, so a null argument stays null.
	 */
	public QueryObject(String serviceId, String datasourceName, String name,
			String databaseName, String databaseFullName, String queryName, boolean isNamedQuery,
			IQuery.RETURN_TYPE returnType, String description, String queryString,
			boolean includeTimeEvent, double speed, String eventType, String timeColumn, String flushBetweenEvents) {
		super();
		this.serviceId = serviceId;
		this.datasourceName = datasourceName;
		this.name = name;
		this.databaseName = databaseName;
		this.databaseFullName = databaseFullName;
		this.queryName = queryName;
		this.isNamedQuery = isNamedQuery;
		this.returnType = returnType;
		this.description = description;
		this.queryString = queryString;
		this.includeTimeEvent = includeTimeEvent;
		this.speed = speed;
		this.transform = "";
		this.eventType = null == eventType ? "" : eventType;
		this.timeColumn = null == timeColumn ? "" : timeColumn;
		this.parameters = new ArrayList<ParameterData>();
		this.transformParameters = new ArrayList<Parameter>();
		this.extraParameters = new ArrayList<Parameter>();
		this.flushBetweenEvents = flushBetweenEvents;
	}

	/**
	 * query with empty data
	 * 
	 * @param name
	 */
	private QueryObject(String name) {
		// Every string is set to "" except name and flushBetweenEvents, which becomes "2".
		// isNamedQuery starts true. The three parameter lists are never assigned, so unlike with
		// the full constructor they stay null.
		this.serviceId = "";
		this.datasourceName = "";
		this.name = name;
		this.databaseName = "";
		this.databaseFullName = "";
		this.queryName = "";
		this.isNamedQuery = true;
		this.returnType = IQuery.RETURN_TYPE.Native;	// default to native
		this.transform = "";
		this.description = "";
		this.queryString = "";
		this.includeTimeEvent = false;
		// The default speed comes from the NORMAL play speed, so it changes if that enum value
		// changes.
		this.speed = IQuery.SPEED_TYPE.NORMAL.getPlaySpeed(); // default speed
		this.runUntilTime = "";
		this.eventType = "";
		this.timeColumn = "";
		this.flushBetweenEvents = "2"; // $NON-NLS-1$
	}

	/**
	 * This is the only way outside the class to get the name-only defaults. The result's parameter
	 * lists are null until they are set.
	 */
	public static QueryObject createEmptyQueryObject(String name) {
		QueryObject obj = new QueryObject(name);
		return obj;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTransform() {
		return transform;
	}

	public void setTransform(String transform) {
		this.transform= transform;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatabaseFullName() {
		return databaseFullName;
	}

	public void setDatabaseFullName(String databaseFullName) {
		this.databaseFullName = databaseFullName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}

	public boolean isNamedQuery() {
		return isNamedQuery;
	}

	public void setNamedQuery(boolean isNamedQuery) {
		this.isNamedQuery = isNamedQuery;
	}

	public boolean isIncludeTimeEvent() {
		return includeTimeEvent;
	}

	public void setIncludeTimeEvent(boolean includeTimeEvent) {
		this.includeTimeEvent = includeTimeEvent;
	}

	public IQuery.RETURN_TYPE getReturnType() {
		return returnType;
	}

	public void setReturnType(IQuery.RETURN_TYPE returnType) {
		this.returnType = returnType;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes this query.
	 */
	public List<ParameterData> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterData> parameters) {
		this.parameters = parameters;
	}

	public List<Parameter> getTransformParameters() {
		return transformParameters;
	}

	public void setTransformParameters(List<Parameter> transformParameters) {
		this.transformParameters = transformParameters;
	}

	
	public List<Parameter> getExtraParameters() {
		return extraParameters;
	}

	public void setExtraParameters(List<Parameter> extraParameters) {
		this.extraParameters = extraParameters;
	}

	public String getRunUntilTime() {
		return runUntilTime;
	}

	public void setRunUntilTime(String runUntilTime) {
		this.runUntilTime = runUntilTime;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getTimeColumn() {
		return timeColumn;
	}

	public void setTimeColumn(String timeColumn) {
		this.timeColumn = timeColumn;
	}

	public String getFlushBetweenEvents() {
		return flushBetweenEvents;
	}

	public void setFlushBetweenEvents(String flushBetweenEvents) {
		this.flushBetweenEvents = flushBetweenEvents;
	}

	/**
	 * 
	 * @param paramList
	 *            list of parameters
	 * @return map of parameters with name as key and value as value
	 */
	public static Map<String, String> getParameterMap(List<Parameter> paramList) {
		// LinkedHashMap keeps the order of the list. A repeated name keeps its first position but
		// takes the last value; for example, [a=1, b=2, a=3] gives {a=3, b=2}. A null list gives
		// an empty map, never null.
		Map<String, String> retMap = new LinkedHashMap<String, String>();
		if (null != paramList) {
			for (Parameter p : paramList) {
				retMap.put(p.getName(), p.getValue());
			}
		}
		return retMap;
	}

	/**
	 * 
	 * @param paramDataList
	 *            list of parameterData
	 * @return map of parameterData with name as key and value as value
	 */
	public static Map<String, String> getParameterDataMap(
			List<ParameterData> paramDataList) {
		// Uses the same order, duplicate and null rules as getParameterMap, here for ParameterData
		// items.
		Map<String, String> retMap = new LinkedHashMap<String, String>();
		if (null != paramDataList) {
			for (ParameterData p : paramDataList) {
				retMap.put(p.getName(), p.getValue());
			}
		}
		return retMap;
	}

	/**
	 * The copy is built through the full constructor with the new name. That constructor puts
	 * empty lists in place of the copied ones and sets transform to "", so the setters below must
	 * run after it.
	 */
	public QueryObject clone(String name) {
		QueryObject newObj = new QueryObject(this.serviceId,
				this.datasourceName, name, this.databaseName,
				this.databaseFullName, this.queryName, this.isNamedQuery,
				this.returnType, this.description, this.queryString,
				this.includeTimeEvent, this.speed, this.eventType, this.timeColumn, this.flushBetweenEvents);
		// The three lists are copied (a list missing from a loaded query stays null), so adding
		// or removing a parameter of the clone leaves this query as it is.
		newObj.setParameters(this.parameters == null ? null : new ArrayList<ParameterData>(this.parameters));
		newObj.setTransformParameters(this.transformParameters == null ? null : new ArrayList<Parameter>(this.transformParameters));
		newObj.setExtraParameters(this.extraParameters == null ? null : new ArrayList<Parameter>(this.extraParameters));
		// runUntilTime and transform are not constructor parameters. Without these two calls the
		// clone would have a null runUntilTime and an empty transform.
		newObj.setRunUntilTime(this.runUntilTime);
		newObj.setTransform(this.transform);
		return newObj;
	}
	
	/*
	 * Replaces missing event type and time column values with empty strings.
	 */
	private Object readResolve()
	{
		if (this.eventType == null)
			this.eventType = "";  //$NON-NLS-1$
		if (this.timeColumn == null)
			this.timeColumn = "";  //$NON-NLS-1$
		return this;
	}
}
