/*
 * Keeps mapping managers per rule type for the input, output and fault mappings; fault managers
 * are grouped first by fault name. The getters create managers on first request. Each execute
 * method puts that mapping kind's Properties and a shared transform cache into the context, then
 * runs every manager of that kind against one fresh parameter map.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.correlator.jms.adaptersmapper.AdaptersConstants.MAP_TYPE;
import com.galletro.caf.service.mapping.DefaultParameterMap;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingManager;
import com.galletro.el.util.xml.XFormCacheRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class AdaptersMappingHelper
{
	/**
	 * Keyed by rule type. HashMap iteration means managers run in no defined order, not in the
	 * order they were created.
	 */
	private final Map<String, MappingManager> m_inputManager = new HashMap<String, MappingManager>(5);
	private final Map<String, MappingManager> m_outputManager = new HashMap<String, MappingManager>(5);
	private final Map<String, Map<String, MappingManager>> m_faultManager = new HashMap<String, Map<String, MappingManager>>(5);
	private MAP_TYPE mapType;
	/**
	 * Indexed by MAP_TYPE.value(): 0 input, 1 output, 2 fault. Slots stay null until setProperties
	 * fills them.
	 */
	private final Properties[] properties = new Properties[3];

	/**
	 * A single repository is reused across every execution of this helper.
	 */
	private XFormCacheRepository cacheRepository = new XFormCacheRepository(false);

	public MappingManager getInputMappingManager(String ruleType)
	{
		return getMappingManager(ruleType, m_inputManager);
	}

	/**
	 * Returns the manager stored for ruleType, creating and storing an empty one the first time,
	 * so repeated calls with the same type return the same manager.
	 */
	private static MappingManager getMappingManager(String ruleType,
		Map<String, MappingManager> mappingManagerMap)
	{
		if (mappingManagerMap.containsKey(ruleType))
		{
			return mappingManagerMap.get(ruleType);
		}
		MappingManager mappingManager = new MappingManager();
		mappingManagerMap.put(ruleType, mappingManager);
		return mappingManager;
	}

	public void executeInputMapping(MappingContext mappingContext)
	{
		mappingContext.addObject(Properties.class, getProperties(MAP_TYPE.INPUT.value()));
		executeMapping(mappingContext, m_inputManager);
	}


	public MappingManager getOutputMappingManager(String ruleType)
	{
		return getMappingManager(ruleType, m_outputManager);
	}

	public void executeOutputMapping(MappingContext mappingContext)
	{
		mappingContext.addObject(Properties.class, getProperties(MAP_TYPE.OUTPUT.value()));
		executeMapping(mappingContext, m_outputManager);
	}

	public MappingManager getFaultMappingManager(String name, String ruleType)
	{
		Map<String, MappingManager> managerMap = m_faultManager.get(name);
		if (managerMap == null)
		{
			managerMap = new HashMap<String, MappingManager>();
			m_faultManager.put(name, managerMap);
		}
		MappingManager mappingManager = getMappingManager(ruleType, managerMap);
		return mappingManager;
	}

	public void executeFaultMapping(String faultName, MappingContext mappingContext)
	{
		// For an unknown fault name this is null: Properties is still added, but no manager runs
		// and no parameter map is created.
		Map<String, MappingManager> managerMap = m_faultManager.get(faultName);
		mappingContext.addObject(Properties.class, getProperties(MAP_TYPE.FAULT.value()));
		executeMapping(mappingContext, managerMap);
	}

	private void executeMapping(MappingContext mappingContext,
		Map<String, MappingManager> managerMap)
	{
		mappingContext.addObject(XFormCacheRepository.class, cacheRepository);
		// With no managers, no ParameterMap is added, so a reader of ParameterMap from this
		// context gets whatever was there before.
		if (managerMap != null)
		{
			// The managers share one parameter map, so the message is built from the parameters
			// of every rule type.
			DefaultParameterMap map = new DefaultParameterMap();
			mappingContext.addObject(ParameterMap.class, map);
			for (Entry<String, MappingManager> entry : managerMap.entrySet())
			{
				MappingManager mappingManager = entry.getValue();
				mappingManager.executeMap(mappingContext);
			}
		}
		// Only the cache is removed; the ParameterMap stays in the context so that callers, such
		// as createMappableEvent, can read the results.
		mappingContext.delObject(XFormCacheRepository.class);
	}

	/**
	 * An unset slot returns null, and an index outside 0–2 throws ArrayIndexOutOfBoundsException.
	 */
	public Properties getProperties(int mapType)
	{
		return properties[mapType];
	}

	public void setProperties(Properties properties, MAP_TYPE mapType)
	{
		int index = mapType.value();
		this.properties[index] = properties;
	}

	public MAP_TYPE getMapType()
	{
		return mapType;
	}

	public void setMapType(MAP_TYPE mapType)
	{
		this.mapType = mapType;
	}
}
