/*
 * Queues engine operations (adding and removing listeners, emitting and routing events, destroying
 * applications, creating prepared templates, adding prepared listeners) as small immutable item
 * objects in one Agenda, and drains them as a batch. Every append method wraps its arguments in
 * the matching item type and funnels it through appendAgendaItem, which shares agendaLock with
 * reset so that appends and the drain never interleave. reset hands back the items in insertion
 * order and leaves the agenda empty, so anything appended afterwards belongs to the next batch.
 * The static agendaToString overloads render an agenda or an item array as labelled text lines.
 */
package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.PreparedEventExpression;
import com.raldemex.jmon.PreparedEventExpressionTemplate;
import com.raldemex.jmon.internal.EventSupport;
import com.raldemex.jmon.internal.JMonApplication;

import java.io.Serializable;

/**
 * Class to encapsulate an Agenda and the means of modifying it.
 *
 */
public class AgendaHelper implements Serializable {

	// variables --------------------------------------------------------------

    // The agenda
    private Agenda agenda = new Agenda();
    /**
     * Guards every read and write of the agenda; new Integer creates a distinct object, so no
     * other code can hold this same monitor.
     */
    private final Integer agendaLock = new Integer(Integer.MAX_VALUE);

    // methods ----------------------------------------------------------------

	/*
	 * Get the agenda items to be processed.
	 * Reset the contents of the agenda.
	 * @return The AgendaItems
	 */
    public AgendaItem[] reset() {
        // Get the agenda items to be processed
        AgendaItem[] array = null;
        // Snapshot and clear happen under one lock, so an item appended concurrently lands wholly
        // in this batch or the next and is never dropped between toArray and clear.
        synchronized (agendaLock) {
            array = agenda.getAgendaItems();
            // Empty agenda for next time around
            agenda.clear();
        }
        // The array is separate from the agenda's list, so the caller can process it while other
        // threads append; an empty agenda yields a zero-length array, not null.
        return array;
    }

    // agenda helper methods --------------------------------------------------

    private void appendAgendaItem(AgendaItem item) {
    	
        // The single entry point for adding items, which keeps every append serialized against
        // reset.
        synchronized (agendaLock) {
            agenda.addAgendaItem(item);
        }
    }

    // add listener methods ---------------------------------------------------

    public void appendAddListener(EventExpression expression, MatchListener listener) {
        appendAgendaItem(new AgendaItemAddListener(expression, listener));
    }

    // remove listener methods ------------------------------------------------

    public void appendRemoveListener(EventExpression expression, MatchListener listener) {
        appendAgendaItem(new AgendaItemRemoveListener(expression, listener));
    }

    /**
     * Carries only the expression, with no listener argument, unlike appendRemoveListener.
     */
    public void appendRemoveAllListeners(EventExpression expression) {
        appendAgendaItem(new AgendaItemRemoveAllListeners(expression));
    }

    // emit methods -----------------------------------------------------------

    public void appendEmitEvent(Event event, String channel) {
        // The event and its channel travel together in one item so they are processed as a unit.
        appendAgendaItem(new AgendaItemEmitEvent(event, channel));
    }

    // route methods ----------------------------------------------------------

    public void appendRouteEvent(Event event) {
        appendAgendaItem(new AgendaItemRouteEvent(event));
    }

    // destroy methods -------------------------------------------------------

    public void appendDestroyApplication(JMonApplication application) {
        appendAgendaItem(new AgendaItemDestroyApplication(application));
    }

    // prepared expression template methods -----------------------------------

    public void appendCreatePreparedExpressionTemplate(PreparedEventExpressionTemplate template) {
        appendAgendaItem(new AgendaItemCreatePreparedExpressionTemplate(template));
    }
    
    // prepared listener methods ----------------------------------------------

    public void appendAddPreparedListener(PreparedEventExpression expression, PreparedEventExpressionTemplate template, MatchListener listener, PreparedExpressionParameter[] params) {
        appendAgendaItem(new AgendaItemAddPreparedListener(expression, template, listener, params));
    }
    
	/**
	 * Returns a String representation of the agenda.
	 *
	 * @param agenda The agenda.
	 * @return String representation of the agenda.
	 */
	public static String agendaToString(Agenda agenda) {
        // Renders a fresh snapshot of the agenda's items through the array overload.
        return agendaToString(agenda.getAgendaItems());
    }
    
	/**
	 * Returns a String representation of the agenda.
	 *
	 * @param agenda The agenda.
	 * @return String representation of the agenda.
	 */
	public static String agendaToString(AgendaItem[] agenda) {
		// Each item becomes one or more lines that end in EOL, e.g. an emit event at index 0 gives
		// three lines starting "Agenda item [0] : <EmitEvent> :".
		final String EOL = "\n";
		StringBuffer buffer = new StringBuffer();
		AgendaItem item = null;
		for (int i = 0; i < agenda.length; i++) {
			item = agenda[i];

			// AgendaItemAddPreparedListener extends AgendaItemAddListener, so its instances also
			// pass this test and are rendered here; the order of these branches decides which
			// label and fields a subclass gets.
			if (item instanceof AgendaItemAddListener) {
				EventExpression expression = ((AgendaItemAddListener) item).expression;
				MatchListener listener = ((AgendaItemAddListener) item).listener;
				buffer.append("Agenda item [" + i + "] : <AddListener> : expression    = \"" + expression + "\"");
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <AddListener> : listener      = " + listener);
				buffer.append(EOL);
			} else if (item instanceof AgendaItemEmitEvent) {
				Event event = ((AgendaItemEmitEvent) item).event;
				String channel = ((AgendaItemEmitEvent) item).channel;
				buffer.append("Agenda item [" + i + "] : <EmitEvent> : event           = " + event);
				buffer.append(EOL);
				// Prints the event's value on its own line, alongside the event object itself.
				buffer.append("Agenda item [" + i + "] : <EmitEvent> : event (value)   = " + EventSupport.getEventValue(event));
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <EmitEvent> : channel         = " + channel);
				buffer.append(EOL);
			} else if (item instanceof AgendaItemRouteEvent) {
				Event event = ((AgendaItemRouteEvent) item).event;
				buffer.append("Agenda item [" + i + "] : <RouteEvent> : event          = " + event);
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <RouteEvent> : event (value)  = " + EventSupport.getEventValue(event));
				buffer.append(EOL);
			} else if (item instanceof AgendaItemRemoveListener) {
				EventExpression expression = ((AgendaItemRemoveListener) item).expression;
				MatchListener listener = ((AgendaItemRemoveListener) item).listener;
				buffer.append("Agenda item [" + i + "] : <RemoveListener> : expression = \"" + expression + "\"");
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <RemoveListener> : listener   = " + listener);
				buffer.append(EOL);
			} else if (item instanceof AgendaItemRemoveAllListeners) {
				EventExpression expression = ((AgendaItemRemoveAllListeners) item).expression;
				buffer.append("Agenda item [" + i + "] : <RemoveListener> : expression = \"" + expression + "\"");
				buffer.append(EOL);
			} else if (item instanceof AgendaItemDestroyApplication) {
				JMonApplication application = ((AgendaItemDestroyApplication) item).application;
				buffer.append("Agenda item [" + i + "] : <DestroyApplication> : application = " + application);
				buffer.append(EOL);
			} else if (item instanceof AgendaItemCreatePreparedExpressionTemplate) {
				PreparedEventExpressionTemplate template = ((AgendaItemCreatePreparedExpressionTemplate) item).template;
				buffer.append("Agenda item [" + i + "] : <CreatePreparedExpressionTemplate> : template = \"" + template + "\"");
				buffer.append(EOL);
			} else if (item instanceof AgendaItemAddPreparedListener) {
				EventExpression expression = ((AgendaItemAddPreparedListener) item).expression;
				PreparedEventExpressionTemplate template = ((AgendaItemAddPreparedListener) item).template;
				MatchListener listener = ((AgendaItemAddPreparedListener) item).listener;
				PreparedExpressionParameter[] params = ((AgendaItemAddPreparedListener) item).params;
				buffer.append("Agenda item [" + i + "] : <AddPreparedListener> : expression = \"" + expression + "\"");
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <AddPreparedListener> : template   = \"" + template + "\"");
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <AddPreparedListener> : listener   = " + listener);
				buffer.append(EOL);
				buffer.append("Agenda item [" + i + "] : <AddPreparedListener> : params     = [");
				for (int j = 0; j < params.length; j++) {
					if (j > 0) buffer.append(", ");
					// Parameters are joined by ", ", so two parameters give "[p0, p1]" and an
					// empty array gives "[]".
					buffer.append(params[j].toString());
				}
				buffer.append("]");
				buffer.append(EOL);
			} else {
				// Catches any other AgendaItem implementation; a null element also lands here,
				// because instanceof is false for null, and prints as "null".
				buffer.append("Agenda item [" + i + "] : UNKNOWN AGENDA ITEM TYPE : " + item);
				buffer.append(EOL);
			}
		}
		// An empty item array produces an empty string.
		return buffer.toString();
	}
    
} // END OF class AgendaHelper.
