/*
 * Contract for one loaded application, serializable with its registry. loadApp takes the raw
 * archive bytes. initApp, match and removed each hand back agenda items to process. saveReference
 * stores a serializable object and returns an int handle for getReference, until
 * clearAllReferences drops them all.
 */
package com.raldemex.jmon.internal;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.RemoveListener;
import com.raldemex.jmon.internal.agenda.AgendaItem;

import java.io.Serializable;

public interface JMonApplication extends Serializable
{
	/**
	 * Loads an application from its archive data.
	 *
	 * @param data a byte array containing the application archive
	 */
	public String[] loadApp(byte data[])
    throws  JMonInternalException;

	public AgendaItem[] initApp()
  	throws  JMonInternalException;

	public AgendaItem[] match(EventExpression listen,MatchListener matchListener,
			String varNames[],Event events[])
    throws  JMonInternalException;

	public AgendaItem[] removed(EventExpression listen,RemoveListener removeListener)
    throws  JMonInternalException;

	public Class getEventClass(String name)
		throws  JMonInternalException;
    
    public ApplicationInfo getApplicationInfo();
    
    public String getName();

	public int saveReference(Serializable obj)
		throws JMonInternalException;

	public Serializable getReference(int ref);

	public void clearAllReferences();
}
