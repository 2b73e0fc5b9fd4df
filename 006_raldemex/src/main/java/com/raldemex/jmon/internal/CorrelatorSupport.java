package com.raldemex.jmon.internal;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.PreparedEventExpression;
import com.raldemex.jmon.PreparedEventExpressionTemplate;
import com.raldemex.jmon.internal.agenda.PreparedExpressionParameter;
import com.raldemex.util.Logger;

/**
 * Class which provides access to correlator functionality.  Each operation is appended as an
 * item to the agenda of the JMon application class loader that the operation belongs to.
 * 
 *
 */
public class CorrelatorSupport 
{
	private final static Logger logger = Logger.getLogger(CorrelatorSupport.class);
	// System property which, when true, logs the class loader that loaded this class
	private static final String SYSTEMPROPERTYNAME_LOG_CLASSLOADER = CorrelatorSupport.class.getName()+".logClassLoader";

	// this class should not be instantiated
	private CorrelatorSupport() {}

	static
	{
		// Read once when the class initialises; changing the property later has no effect on this
		// loaded class.
		String logClassLoaderValue = System.getProperty(SYSTEMPROPERTYNAME_LOG_CLASSLOADER, Boolean.toString(false)); // default: false
		boolean logClassLoader = Boolean.parseBoolean(logClassLoaderValue);
		logger.debug("CorrelatorSupport.<static init> - logClassLoader: "+logClassLoader);
		
		if (logClassLoader) { // extra logging if requested
			// Logged at info so it shows without debug on, which helps tell which loader loaded
			// this class when several loaders can load it.
			logger.info("CorrelatorSupport.<static initialiser> - class has been loaded by class loader "+CorrelatorSupport.class.getClassLoader());			
		}
	}
	
	/**
	 * Attaches the specified MatchListener to the given match expression, by adding an
	 * AddMatchListener item to the agenda of the listener's class loader.
	 * 
	 * @param matchExpression The EventExpression describing which events will result in the match
	 *        listener's callback being executed.
	 * @param listenerToAdd The listener that's called when events match the given match expression.
	 * 
	 * @see com.raldemex.jmon.EventExpression
	 * @see com.raldemex.jmon.MatchListener
	 */
	public static void addMatchListener(EventExpression matchExpression, MatchListener listenerToAdd)
	{
		logger.debug("CorrelatorSupport.addMatchListener() - Adding an AddMatchListener item to the agenda.");
		// The agenda is chosen from the listener's own class loader, so the listener class must
		// come from a JMonApplicationClassLoader; a class from any other loader fails with
		// ClassCastException.
		JMonApplicationClassLoader loader = (JMonApplicationClassLoader)(listenerToAdd.getClass().getClassLoader());  
		loader.getAgendaHelper().appendAddListener(matchExpression, listenerToAdd);
	}
	
	
	/**
	 * Removes the specified MatchListener from the given match expression, by adding a
	 * RemoveMatchListener item to the agenda of the listener's class loader.
	 * 
	 * @param matchExpression The EventExpression describing which events will result in the match
     *        listener's callback being executed.
	 * @param listenerToRemove The listener that's called when events match the given match expression.
	 */
	public static void removeMatchListener(EventExpression matchExpression, MatchListener listenerToRemove)
	{
		logger.debug("CorrelatorSupport.removeMatchListener() - Adding a RemoveMatchListener item to the agenda.");
		// Must resolve to the same loader as the matching add, so the removal lands on the agenda
		// that holds the listener.
		JMonApplicationClassLoader loader = (JMonApplicationClassLoader)(listenerToRemove.getClass().getClassLoader()); 
		loader.getAgendaHelper().appendRemoveListener(matchExpression, listenerToRemove);
	}

	
	/**
     * Removes all listeners attached to the specified match expression.  Does nothing if the
     * given class loader is <code>null</code>.
     * 
     * @param matchExpression The EventExpression describing which events will result in the match
     *        listener's callback being executed.
	 * @param jmonClassLoader The JMonApplicationClassLoader from which this call originated; its
	 *        agenda receives the RemoveAllMatchListeners item.
	 */
	public static void removeAllMatchListeners(EventExpression matchExpression, JMonApplicationClassLoader jmonClassLoader)
	{
		logger.debug("CorrelatorSupport.removeAllMatchListeners() - Adding a RemoveAllMatchListeners item to the agenda.");		
		// A null loader quietly drops the request; nothing is queued and nothing is logged beyond
		// the debug line above.
		if(jmonClassLoader != null)
		    jmonClassLoader.getAgendaHelper().appendRemoveAllListeners(matchExpression);
	}
	
	
	/**
	 * Emits a new <code>Event</code> from the JMon application into the correlator.
	 * 
	 * @param emitEvent The Event to be emitted to the Correlator.
	 */
	public static void emit(Event emitEvent) 
	{
		// A null channel is passed through; what null means as a channel is left to the agenda
		// item.
		emit(emitEvent, null);
	}
	
	
	/**
	 * Emits a new <code>Event</code> from the JMon application onto the specified channel.
	 * 
	 * @param emitEvent	The Event to be emitted to the specified channel.
	 * @param channel The name of the channel through which this Event will be emitted.
	 */
	public static void emit(Event emitEvent, String channel) 
	{
		logger.debug("CorrelatorSupport.emit() - Adding an EmitEvent item to the agenda.");		
		JMonApplicationClassLoader loader 
			= (JMonApplicationClassLoader)(emitEvent.getClass().getClassLoader());
		loader.getAgendaHelper().appendEmitEvent(emitEvent, channel);
	}
		
	/**
	 * Routes an Event by appending a RouteEvent item to the agenda of the event's class loader.
	 * 
	 * @param routeEvent The Event to be routed.
	 */
	public static void route(Event routeEvent)
	{
		logger.debug("CorrelatorSupport.route() - Adding a RouteEvent item to the agenda.");		
		JMonApplicationClassLoader loader 
			= (JMonApplicationClassLoader)(routeEvent.getClass().getClassLoader());
		loader.getAgendaHelper().appendRouteEvent(routeEvent);
	}
	
	
	/**
	 * Creates a prepared expression template in the correlator, by adding a
	 * CreatePreparedExpressionTemplate item to the agenda of the current JMon application.
	 * 
	 * @param template The template from which prepared expressions are built.
	 */
	public static void createPreparedExpressionTemplate(PreparedEventExpressionTemplate template)
	{
		logger.debug("CorrelatorSupport.createPreparedExpressionTemplate() - Adding a CreatePreparedExpressionTemplate item to the agenda.");
		JMonApplicationClassLoader loader 
			= JMonApplicationClassLoader.getCurrentApplication();  
		loader.getAgendaHelper().appendCreatePreparedExpressionTemplate(template);
	}
	
	
	/**
	 * Adds a listener for a prepared expression, by adding an AddPreparedListener item to the
	 * agenda of the listener's class loader.
	 * See {@link #createPreparedExpressionTemplate(PreparedEventExpressionTemplate)}
	 * 
	 * @param matchExpression the prepared expression to listen for
	 * @param template the template to which this expression is related
	 * @param listenerToAdd listener to update
	 * @param params the prepared expression parameters
	 */
	public static void addPreparedMatchListener(
			PreparedEventExpression matchExpression, PreparedEventExpressionTemplate template, 
			MatchListener listenerToAdd, PreparedExpressionParameter[] params)
	{
		logger.debug("CorrelatorSupport.addPreparedMatchListener() - Adding an AddPreparedListener item to the agenda.");
		JMonApplicationClassLoader loader 
			= (JMonApplicationClassLoader)listenerToAdd.getClass().getClassLoader();  
		loader.getAgendaHelper().appendAddPreparedListener(matchExpression, template, listenerToAdd, params);
	}
}
