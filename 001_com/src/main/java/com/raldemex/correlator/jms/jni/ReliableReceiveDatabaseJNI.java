/*
 * Implements ReliableReceiveDatabase by forwarding each call to a static native method, passing a
 * long handle that the constructor gets from native initialization. That handle is the only state
 * the calls share, and each operation passes it as its first argument. Once close runs, the handle
 * is set to zero, so any later call passes zero instead of the earlier handle.
 */
package com.raldemex.correlator.jms.jni;

import com.raldemex.correlator.jms.runtime.interfaces.db.ReceivedEventInfo;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabase;

import java.io.IOException;

public class ReliableReceiveDatabaseJNI implements ReliableReceiveDatabase
{
	private static native long initializeInstance(String filename, String correlatorInstanceId, boolean clear) throws IOException;

	/**
	 * Set by the constructor and cleared by close; reads and writes here are not synchronized.
	 */
	private long objectHandle;

	public ReliableReceiveDatabaseJNI(String filename, String correlatorInstanceId, boolean clear) throws IOException
	{
		objectHandle = initializeInstance(filename, correlatorInstanceId, clear);
	}
	
	private static native void add(long objectHandle, long eventOrdinal, String eventString, String bridgeId, 
			String uniqueIdentifier, String duplicateDetectionDomainId, String messageSourceId, long receiveTime) throws IOException;

	@Override
	public void add(ReceivedEventInfo eventInfo) throws IOException
	{
		// Unpacks the event info into plain arguments; uniqueMessageId becomes uniqueIdentifier
		// and dupDetectionDomainId becomes duplicateDetectionDomainId.
		add(objectHandle, eventInfo.eventOrdinal, eventInfo.eventString, eventInfo.bridgeId, 
				eventInfo.uniqueMessageId,
				eventInfo.dupDetectionDomainId,
				eventInfo.messageSourceId,
				eventInfo.receiveTime);
	}

	private native static void close(long objectHandle) throws IOException;
	
	@Override
	public void close() throws IOException
	{
		close(objectHandle);
		objectHandle = 0;
	}

	private native static void commit(long objectHandle) throws IOException;

	@Override
	public void commit() throws IOException
	{
		commit(objectHandle);
	}

	private native static boolean recoverReceivedEvent(long objectHandle, ReceivedEventInfo eventInfo) throws IOException;
	
	@Override
	public boolean recoverReceivedEvent(ReceivedEventInfo eventInfo) throws IOException
	{
		// The caller's eventInfo object itself goes to native code, and the native boolean is
		// returned unchanged.
		return recoverReceivedEvent(objectHandle, eventInfo);
	}

	private native static void remove(long objectHandle, long[] eventOrdinals) throws IOException;
	
	@Override
	public void remove(long[] eventOrdinals) throws IOException 
	{
		remove(objectHandle, eventOrdinals);
	}

	private static native void removeEventStringData(long objectHandle, long[] eventOrdinals) throws IOException;
	
	@Override
	public void removeEventStringData(long[] eventOrdinals) throws IOException 
	{
		removeEventStringData(objectHandle, eventOrdinals);
	}

}
