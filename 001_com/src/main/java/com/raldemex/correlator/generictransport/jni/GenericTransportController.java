/*
 * Builds a JmsController through JmsControllerFactory, then forwards bridge lifecycle
 * notifications, recovery and initialization signals, control events, bridge id lookups and status
 * logging to it. The constructor must succeed first, since every other method uses the jms field
 * it sets. The constructor and all methods are private, so other Java classes can reach them only
 * through reflection or JNI. Processing control events is the one place where errors are reshaped.
 */
package com.raldemex.correlator.generictransport.jni;

import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.generictransport.OutputBridgeInfo;
import com.raldemex.correlator.jms.runtime.JmsController;
import com.raldemex.correlator.jms.runtime.JmsControllerFactory;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.util.Logger;

class GenericTransportController {
	private static final Logger LOGGER=Logger.getLogger(GenericTransportController.class);
	private final JmsController jms;
	
	private GenericTransportController(ClassLoader parent, String correlatorInstanceId, 
				InputBridgeInfo[] existingInputBridges, OutputBridgeInfo[] existingOutputBridges, 
				boolean isPersistentCorrelator, String persistentStoreLocation, String configLocation, 
				boolean clear, boolean inConstrainedMode) throws InvalidConfigurationException {	
			
			// Use the given ClassLoader while creating the JMS controller
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(parent);
			try {
				// A static flag on the factory, set before createJmsController so it is in effect
				// during creation; it is shared by every user of the factory.
				JmsControllerFactory.inConstrainedMode=inConstrainedMode;			
				jms= com.raldemex.correlator.jms.runtime.JmsControllerFactory
							.createJmsController(
									correlatorInstanceId, 
									new BridgeManagerJNI(), 
									existingInputBridges, 
									existingOutputBridges, 
									isPersistentCorrelator, 
									persistentStoreLocation, 
									configLocation, 
									clear);
		
				LOGGER.debug("Done calling JmsControllerFactory.createJmsController");
			} finally {
				// Restore ClassLoader to current Thread
				Thread.currentThread().setContextClassLoader( cl);
			}
	}
	
	private void onInputBridgeCreated(InputBridgeInfo inputBridgeInfo) {
		jms.onInputBridgeCreated(inputBridgeInfo);
	}

	private  EventReceiver onOutputBridgeCreated(OutputBridgeInfo outputBridgeInfo) {
		return jms.onOutputBridgeCreated(outputBridgeInfo);
	}

	private void onDestroyInputBridgePending(String bridgeId) {
		jms.onDestroyInputBridgePending(bridgeId);
	}
	
	private void onDestroyOutputBridgePending(String bridgeId) {
		jms.onDestroyOutputBridgePending(bridgeId);
	}

	/**
	 * Shuts down the JMS controller and returns its result.
	 */
	private boolean shutdown() {
		return jms.shutdown();
	}
	
	private void onRecoveryComplete() {
		jms.onRecoveryComplete();
	}
	
	/**
	 * Extracts the channel names from a JMS init event string.
	 */
	private static String[] getChannelName(String initEventString) {
		return JmsEvents.eventToChannel(initEventString);
	}

	private void onApplicationInitialized() {
		jms.onApplicationInitialized();
	}

	private void processControlEvent(String eventString) throws IllegalArgumentException {
		try {
			jms.processControlEvent(eventString);
		} catch(IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			String message = "Failed to process Correlator-JMS control event '"+eventString+"': ";
			LOGGER.debug(message, e);
			throw new RuntimeException(message+e.getMessage(), e);
		}
	}
	private String getBridgeId(String senderOrReceiverId) {
		return jms.getBridgeId(senderOrReceiverId);
	}
	private void logStatus() {
		jms.logStatus();
	}
}
