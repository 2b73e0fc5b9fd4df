/*
 * Turns breakpoint requests into calls on the correlator's debug endpoints via the owning
 * Debugger. To add a breakpoint, setBreakpoint writes the fields into a map document and PUTs it.
 * parseBreakpointResponse then pulls out the ids it returns, and getBreakpoint fetches each id
 * with its own GET and builds a LineBreakpoint from the reply. Listing, removal and break-on-error
 * each go to their own path. Break-on-error is switched on with PUT and off with DELETE on a
 * single path.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.engine.debugger.RequestFailedException;
import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Every operation goes to the correlator's debug REST endpoints through the owning Debugger. Each
 * RaldemexResponse this class opens is closed in a finally block once it has been parsed.
 */
public class BreakpointManager implements IBreakpointManager
{
	/**
	 * The Debugger passed here is used by every operation below, so it must be usable before any
	 * of them is called.
	 */
	public BreakpointManager(Debugger debugger)
	{
		this.debugger = debugger;
	}

	public void setBreakOnError(boolean breakOnError) throws DebugException
	{
		// No response is read back, so isBreakOnErrorEnabled is the only way to see the resulting
		// state.
		debugger.sendCommand("/correlator/debug/breakpoint/errors", breakOnError ? HTTPClientConnector.Method.PUT : HTTPClientConnector.Method.DELETE);
	}

	public boolean isBreakOnErrorEnabled() throws DebugException
	{
		String breakOnErrorStr = debugger.getDebuggerProperty("/correlator/debug/breakpoint/errors", HTTPClientConnector.Method.GET, "breakonerrors");
		// parseBoolean yields true only for a case-insensitive "true"; a missing (null) or other
		// value reads as disabled.
		return Boolean.parseBoolean(breakOnErrorStr);
	}

	public IBreakpoint[] addBreakpoint(String file, long lineNumber, boolean breakOnce) throws DebugException
	{
		// The final true selects PUT, so the returned response holds the ids of the created
		// breakpoints.
		RaldemexResponse response = setBreakpoint(file, lineNumber, breakOnce, true);

		try
		{
			long[] ids = parseBreakpointResponse(response);

			IBreakpoint[] breakpoints = new IBreakpoint[ids.length];

			// One add may create several breakpoints, and each costs one more round trip: ids [3,
			// 7] mean one PUT followed by two GETs.
			for(int i = 0; i < ids.length; i++)
				breakpoints[i] = getBreakpoint(ids[i]);

			return breakpoints;
		}
		catch(XMLStreamException e)
		{
			throw new DebugException(e);
		}
		finally
		{
			// Runs even if a per-id GET fails, so the PUT response is released before the
			// exception leaves.
			if(response != null)
				response.close();
		}
	}

	public void removeBreakpoint(IBreakpoint breakpoint) throws DebugException
	{
		// Only the id of the given object is used; its location is ignored.
		removeBreakpoint(breakpoint.getId());
	}


	public IBreakpoint[] addBreakpoint(String ownerName, String actionName, long lineNumber, boolean breakOnce) throws DebugException
	{
		// Same flow as the file variant, keyed by owner and action names instead of a file.
		RaldemexResponse response = setBreakpoint(ownerName, actionName, lineNumber, breakOnce, true);

		try
		{
			long[] ids = parseBreakpointResponse(response);

			IBreakpoint[] breakpoints = new IBreakpoint[ids.length];

			for(int i = 0; i < ids.length; i++)
				breakpoints[i] = getBreakpoint(ids[i]);

			return breakpoints;
		}
		catch (XMLStreamException e)
		{
			throw new DebugException(e);
		}
		finally
		{
			if(response != null)
				response.close();
		}
	}
	public void removeBreakpoint(long id) throws DebugException
	{
		try
		{
			HTTPClientConnector connector = debugger.getConnector();
			
			// The "#" pattern prints the id without grouping separators: 12345 becomes
			// ".../location/12345" rather than "12,345".
			String urlString = MessageFormat.format("/correlator/debug/breakpoint/location/{0,number,#}", id);
			
			// A one-way request returns nothing, so there is no response here to close.
			connector.sendOnewayRequest(
					urlString,
					HTTPClientConnector.Method.DELETE,
					null,
					HTTPClientConnector.TIMEOUT_DEFAULT);

		}
		catch(RemoteTransportException e)
		{
			// Both transport failures are wrapped the same way into a DebugException.
			throw new DebugException(e);
		}
		catch(TransportException e)
		{
			throw new DebugException(e);
		}
	}

	/**
	 * Package-private; the add methods use it to turn each returned id into a full breakpoint
	 * object.
	 */
	IBreakpoint getBreakpoint(long id) throws DebugException
	{
		try
		{	
			String urlString = MessageFormat.format("/correlator/debug/breakpoint/location/{0,number,#}", id);
			RaldemexResponse response = debugger.sendRequest(urlString, HTTPClientConnector.Method.GET);

			try
			{
				IBreakpoint breakpoint = parseBreakpointFullResponse(response);	
				return breakpoint;
			}
			finally
			{
				if(response != null)
					response.close();			
			}
		}
		catch(XMLStreamException e)
		{
			// XML parse failures surface as RequestFailedException, not a plain DebugException.
			throw new RequestFailedException(e);
		}
	}

	public IBreakpoint[] getBreakpoints() throws DebugException
	{
		try
		{
			RaldemexResponse response = debugger.sendRequest("/correlator/debug/breakpoint", HTTPClientConnector.Method.GET);

			try
			{
				return parseBreakpointsResponse(response);
			}
			finally
			{
				if(response != null)
					response.close();
			}
		}
		catch(XMLStreamException e)
		{
			throw new RequestFailedException(e);
		}
	}

	public boolean hasBreakpoints() throws DebugException
	{
		// Fetches and parses the full list just to count it, so an event breakpoint in the engine
		// makes this throw.
		return getBreakpoints().length > 0;
	}

	private RaldemexResponse setBreakpoint(String file, long lineNumber, boolean breakOnce, boolean isSetting)
		throws DebugException
	{
		// The map becomes an raldemex-request document. Line and breakonce are sent as decimal and
		// "true"/"false" text.
		Map<String, String> properties = new HashMap<>();

		properties.put("filename", file);
		properties.put("line", Long.toString(lineNumber));

		properties.put("breakonce", Boolean.toString(breakOnce));

		try
		{
			byte[] doc = StaxWriterHelper.writeMapDocument("raldemex-request", properties);

			// With isSetting false the same document would go out as a DELETE; both add methods
			// pass true.
			return debugger.sendRequest("/correlator/debug/breakpoint/location", (isSetting) ? HTTPClientConnector.Method.PUT : HTTPClientConnector.Method.DELETE, doc);
		}
		catch(XMLStreamException e)
		{
			throw new RequestFailedException(e);
		}
	}

	private RaldemexResponse setBreakpoint(String ownerName, String actionName, long lineNumber, boolean breakOnce, boolean isSetting)
		throws DebugException
	{
		Map<String, String> properties = new HashMap<>();

		properties.put("owner", ownerName);
		properties.put("action", actionName);
		properties.put("line", Long.toString(lineNumber));

		properties.put("breakonce", Boolean.toString(breakOnce));

		try
		{
			byte[] doc = StaxWriterHelper.writeMapDocument("raldemex-request", properties);

			// The DELETE branch sends a command and returns null, so callers must null-check
			// before closing.
			if(isSetting)
				return debugger.sendRequest("/correlator/debug/breakpoint/location", HTTPClientConnector.Method.PUT, doc);
			else
			{
				debugger.sendCommand("/correlator/debug/breakpoint/location", HTTPClientConnector.Method.DELETE, doc);

				return null;
			}
		}
		catch(XMLStreamException e)
		{
			throw new RequestFailedException(e);
		}
	}

	private long[] parseBreakpointResponse(RaldemexResponse response)
		throws XMLStreamException
	{
		// Only StaxProperty entries named "id" inside the "ids" list are kept, and other entries
		// are skipped. new Long throws NumberFormatException if a value is not numeric.
		StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
		StaxList breakpointIdList = responseMap.getList("ids");

		List<Long> ids = new ArrayList<Long>();

		for (ListIterator<StaxNamedObject> iter = breakpointIdList.getIterator(); iter.hasNext();)
		{
			StaxNamedObject obj = iter.next();
			if (obj != null && obj instanceof StaxProperty )
			{
				StaxProperty prop = (StaxProperty)obj;
				if ("id".equals(prop.getName()))
					ids.add(new Long(prop.getValue()));
			}
		}

		// Unboxes to long[] in the order the ids appeared in the response.
		return ids.stream().mapToLong(Long::longValue).toArray();

	}

	// Only file breakpoints are collected; an event breakpoint is rejected
	// and other entries are ignored
	private IBreakpoint[] parseBreakpointsResponse(RaldemexResponse response)
		throws XMLStreamException, DebugException
	{
		StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
		StaxList list = responseMap.getList("breakpoints");

		List<IBreakpoint> breakpoints = new ArrayList<>();

		for(ListIterator<StaxNamedObject> iterator = list.getIterator(); iterator.hasNext();)
		{
			StaxNamedObject obj = iterator.next();
			// Entries that are not maps, or maps with other names, are skipped silently. A single
			// "eventbreakpoint" entry fails the whole listing instead of being skipped.
			if (obj instanceof StaxMap)
			{
				if("filebreakpoint".equals(obj.getName()))
				{
					breakpoints.add(parseFileBreakpoint((StaxMap)obj));
				}
				else if ("eventbreakpoint".equals(obj.getName()))
				{
					throw new DebugException("Event breakpoints are not supported by this client");
				}
			}
		}
		return breakpoints.toArray(new IBreakpoint[breakpoints.size()]);
	}

	private IBreakpoint parseBreakpointFullResponse(RaldemexResponse response)
		throws XMLStreamException, DebugException
	{

		StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
		// A single-breakpoint GET is expected to return exactly one "filebreakpoint" map.
		StaxMap fileBreakpointMap = responseMap.getMap("filebreakpoint");
		return parseFileBreakpoint(fileBreakpointMap);
	
	}

	/** INTERNALS **/
	private IBreakpoint parseFileBreakpoint(StaxMap map)
		throws XMLStreamException
	{
		String filename = null;
		String ownerName = null;
		String actionName = null;
		
		// A line breakpoint carries a filename and an action breakpoint carries an owner and an
		// action, so whichever fields the entry lacks are left as returned here.
		filename = map.getPropValue("filename");
		ownerName = map.getPropValue("owner");
		actionName = map.getPropValue("action");

		String lineStr = map.getPropValue("line");
		// Long.parseLong throws NumberFormatException for a missing (null) or non-numeric line or
		// id.
		long line = Long.parseLong(lineStr);
		String idStr = map.getPropValue("id");
		long id = Long.parseLong(idStr);

		return new LineBreakpoint(id, filename, ownerName, actionName, line, false);
	}

	private Debugger debugger;

	/**
	 * Built once at class initialisation, embedding the running JVM's java.version system
	 * property.
	 */
	protected static final String USER_AGENT_STRING =
			"Raldemex/10.5.4.1.386484 (rel/10.5.4.x@386484; Java/" + System.getProperty("java.version") + ")";
}
