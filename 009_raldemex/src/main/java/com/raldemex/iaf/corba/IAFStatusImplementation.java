/*
 * Builds a status snapshot of an adapter from a StaxMap, such as the one
 * IAFManagementImplementation.getStatus parses from the "/iaf/status" response. The constructor
 * reads every counter and component entry up front, so the getters only return stored fields and
 * never touch the map again. toString then formats those fields into a multi-line text report. Any
 * number or XML read failure during construction is rethrown as IAFManagementException, so a
 * half-filled object is never returned.
 */
package com.raldemex.iaf.corba;

import com.raldemex.iaf.IAFComponentStatus;
import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFStatus;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * IAFStatus implementation class which holds the status information
 * for a managed adapter instance, parsed from a status map.
 */
public class IAFStatusImplementation implements IAFStatus
{
    /**
     * toString labels both uptime values as milliseconds.
     */
    protected long uptime;
    protected long uptimeSinceLastReconfiguration;
    protected int numReconfigurations;
    protected int numTransports;
    protected int numCodecs;
    protected int numDownstreamMappings;
    protected int numUpstreamMappings;
    protected int numRaldemexSinks;
    protected int numRaldemexSources;
    /**
     * Event counters are parsed with Long.parseLong, so they can go past 2147483647; the
     * configuration counts above use Integer.parseInt, which throws NumberFormatException for such
     * values.
     */
    protected long numTransportReceived;
    protected long numTransportSent;
    protected long numRaldemexReceived;
    protected long numRaldemexSent;
    /**
     * Array lengths come from the list sizes in the map, not from numTransports or numCodecs, so
     * the two can differ.
     */
    protected IAFComponentStatus[] transportStatus;
    protected IAFComponentStatus[] codecStatus;
    protected IAFComponentStatus mapperStatus;
    protected IAFComponentStatus raldemexStatus;

	/**
	 * Properties are read one at a time in the order below, and the first bad one stops
	 * construction. A value that is not a plain decimal number, such as "12a", or one out of range
	 * for its type throws NumberFormatException, which the catch below wraps.
	 */
	public IAFStatusImplementation(final StaxMap map) throws IAFManagementException
	{
		try
		{
			// For example, a property value of "3600000" gives an uptime of 3600000, shown by
			// toString as "Uptime(ms):" 3600000.
			this.uptime = Long.parseLong(map.getPropValue("uptime"));
			this.uptimeSinceLastReconfiguration = Long.parseLong(map.getPropValue("uptimeSinceLastReconfiguration"));
			this.numReconfigurations = Integer.parseInt(map.getPropValue("numReconfigurations"));
			this.numTransports = Integer.parseInt(map.getPropValue("numTransports"));
			this.numCodecs = Integer.parseInt(map.getPropValue("numCodecs"));
			this.numDownstreamMappings = Integer.parseInt(map.getPropValue("numDownstreamMappings"));
			this.numUpstreamMappings = Integer.parseInt(map.getPropValue("numUpstreamMappings"));
			this.numRaldemexSinks = Integer.parseInt(map.getPropValue("numRaldemexSinks"));
			this.numRaldemexSources = Integer.parseInt(map.getPropValue("numRaldemexSources"));
			this.numTransportReceived = Long.parseLong(map.getPropValue("numTransportReceived"));
			this.numTransportSent = Long.parseLong(map.getPropValue("numTransportSent"));
			this.numRaldemexReceived = Long.parseLong(map.getPropValue("numRaldemexReceived"));
			this.numRaldemexSent = Long.parseLong(map.getPropValue("numRaldemexSent"));
			// An empty list gives a zero-length array rather than null, so the loops in toString
			// simply print no entries.
			StaxList list = map.getList("transportStatus");
	        this.transportStatus = new IAFComponentStatus[list.size()];
	        // Each list element is itself a map, and it is wrapped as one component status in list
	        // order.
	        for (int i=0; i<list.size(); i++) this.transportStatus[i] = new IAFComponentStatusImplementation(list.getMap(i));
	        list = map.getList("codecStatus");
	        this.codecStatus = new IAFComponentStatus[list.size()];
	        for (int i=0; i<list.size(); i++) this.codecStatus[i] = new IAFComponentStatusImplementation(list.getMap(i));
	        // Mapper and Raldemex layers are single components, unlike the per-instance transport and
	        // codec lists.
	        StaxMap childMap = map.getMap("mapperStatus");
        	this.mapperStatus = new IAFComponentStatusImplementation(childMap);
	        childMap = map.getMap("raldemexStatus");
        	this.raldemexStatus = new IAFComponentStatusImplementation(childMap);
		}
		catch (NumberFormatException e)
		{
			// Uses the same "getStatus() failed: " prefix as
			// IAFManagementImplementation.getStatus, so callers see one message style whether
			// transport, XML or number parsing failed.
			throw new IAFManagementException("getStatus() failed: "+e.getMessage(), e);
		}
		catch (XMLStreamException e)
		{
			// Raised while reading values, lists or child maps from the StaxMap.
			throw new IAFManagementException("getStatus() failed: "+e.getMessage(), e);
		}
	}

	public long getUptime()
	{
		return this.uptime;
	}

	public long getUptimeSinceLastReconfiguration()
	{
        return this.uptimeSinceLastReconfiguration;
	}

	public int getNumReconfigurations()
	{
		return this.numReconfigurations;
	}

	public int getNumTransports()
	{
		return this.numTransports;
	}

	public int getNumCodecs()
	{
		return this.numCodecs;
	}

	public int getNumDownstreamMappings()
	{
		return this.numDownstreamMappings;
	}

	public int getNumUpstreamMappings()
	{
		return this.numUpstreamMappings;
	}

	public int getNumRaldemexSinks()
	{
		return this.numRaldemexSinks;
	}

	public int getNumRaldemexSources()
	{
		return this.numRaldemexSources;
	}

	public long getNumTransportReceived()
	{
        return this.numTransportReceived;
	}

	public long getNumTransportSent()
	{
        return this.numTransportSent;
	}

	public long getNumRaldemexReceived()
	{
        return this.numRaldemexReceived;
	}

	public long getNumRaldemexSent()
	{
        return this.numRaldemexSent;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements are seen by this
	 * object and by toString.
	 */
	public IAFComponentStatus[] getTransportStatus()
	{
        return this.transportStatus;
	}

	public IAFComponentStatus[] getCodecStatus()
	{
        return this.codecStatus;
	}

	public IAFComponentStatus getMapperStatus()
	{
        return this.mapperStatus;
	}

	public IAFComponentStatus getRaldemexStatus()
	{
		return this.raldemexStatus;
	}
	
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Each counter line is a fixed label followed by its value and a newline, so the values
        // line up in one column.
        StringBuffer sb = new StringBuffer();
        sb.append("Uptime(ms):                      ").append(this.getUptime()).append("\n");
        sb.append("Time since last reconfig(ms):    ").append(this.getUptimeSinceLastReconfiguration()).append("\n");
        sb.append("Number of reconfigs:             ").append(this.getNumReconfigurations()).append("\n");
        sb.append("Number of transports:            ").append(this.getNumTransports()).append("\n");
        sb.append("Number of codecs:                ").append(this.getNumCodecs()).append("\n");
        sb.append("Number of downstream mappings:   ").append(this.getNumDownstreamMappings()).append("\n");
        sb.append("Number of upstream mappings:     ").append(this.getNumUpstreamMappings()).append("\n");
        sb.append("Number of Raldemex sinks:           ").append(this.getNumRaldemexSinks()).append("\n");
        sb.append("Number of Raldemex sources:         ").append(this.getNumRaldemexSources()).append("\n");
        sb.append("Number of transport events recd: ").append(this.getNumTransportReceived()).append("\n");
        sb.append("Number of transport events sent: ").append(this.getNumTransportSent()).append("\n");
        sb.append("Number of Raldemex events recd:     ").append(this.getNumRaldemexReceived()).append("\n");
        sb.append("Number of Raldemex events sent:     ").append(this.getNumRaldemexSent()).append("\n");
        sb.append("\n");
        
        sb.append("Raldemex Layer Status:").append("\n");
        // Relies on the constructor having always set the Raldemex and mapper statuses, so neither is
        // null here.
        sb.append("   ").append(this.getRaldemexStatus().getStatus()).append("\n");
        sb.append("\n");
        sb.append("Mapping Layer Status:").append("\n");
        sb.append("   ").append(this.getMapperStatus().getStatus()).append("\n");
        sb.append("\n");
        
        // Codecs are printed before transports, the reverse of the field order, and each entry is
        // printed through its own toString behind a three-space indent.
        sb.append("Codec Status:").append("\n");
        IAFComponentStatus[] codecStats = this.getCodecStatus();
        for (int i=0; i<codecStats.length; i++)
        {
            sb.append("   ");
            sb.append(codecStats[i]);
            sb.append("\n");
        }
        sb.append("\n");
        sb.append("Transport Status:").append("\n");
        IAFComponentStatus[] transportStats = this.getTransportStatus();
        // Uses the array length rather than getNumTransports, so the number of lines always
        // matches the entries that were parsed.
        for (int i=0; i<transportStats.length; i++)
		{
		    sb.append("   ");
		    sb.append(transportStats[i]);
		    sb.append("\n");
		}
        // The report ends with two blank lines after the last transport entry.
        sb.append("\n");
        sb.append("\n");
        
        return sb.toString();
    }

}
