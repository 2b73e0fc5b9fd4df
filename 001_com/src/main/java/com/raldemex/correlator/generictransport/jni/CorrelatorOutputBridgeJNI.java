/*
 * Output bridge that forwards acknowledgements and outstanding-event queries to native methods,
 * passing its fixed native handle bridgeRef on each call. The constructor is private, so other
 * Java code cannot create instances except through reflection or JNI.
 */
package com.raldemex.correlator.generictransport.jni;

import com.raldemex.correlator.generictransport.EventAcknowledgmentListener;
import com.raldemex.correlator.generictransport.StatusReportingSenderBridge;

public class CorrelatorOutputBridgeJNI
                implements EventAcknowledgmentListener, StatusReportingSenderBridge {

    private final long bridgeRef;

    private CorrelatorOutputBridgeJNI(long bridgeRef) {
        this.bridgeRef = bridgeRef;
    }

    private native void acknowledgeEvents(long sequenceNumber, long bridgeRef);

    private native long getOutstandingMessages(long bridgeRef);
    
    public long getOutstandingEvents() {
        return getOutstandingMessages(bridgeRef);
    }

    public void acknowledgeEvents(long sequenceNumber) {
        acknowledgeEvents(sequenceNumber, bridgeRef);
    }

}
