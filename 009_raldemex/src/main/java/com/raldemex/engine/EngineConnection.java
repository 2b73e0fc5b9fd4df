package com.raldemex.engine;

import java.util.Arrays;

/** Options for ongoing connections to an engine for event transmission;
 * see {@link EngineManagement#setReceiverConnections(EngineConnection...)}
 * and its related connect/disconnect methods in EngineManagement */
public class EngineConnection {
	protected String host;
	protected int port;
	protected String[] channels;
	protected boolean disconnectSlow;
	protected ConnectMode connectMode;
	/** Create an EngineConnection object; does NOT connect. Connection is performed by 
	 *  {@link EngineManagement#setReceiverConnections(EngineConnection...)}
	 *  or one of its related methods. Uses ConnectMode.LEGACY without disconnectSlow.
	 * @param host 				network host name or address of the server to connect to
	 * @param port 				port number of the server to connect to
	 * @param channels 			array of child channels to connect to
	 */
	public EngineConnection(String host, int port, String ... channels) {
		this(host, port, false, ConnectMode.LEGACY, channels);
	}
	/** Create an EngineConnection object; does NOT connect. Connection performed by 
	 *  {@link EngineManagement#setReceiverConnections(EngineConnection...)}
	 *  or one of its related methods. 
	 * @param host 				network host name or address of the server to connect to
	 * @param port 				port number of the server to connect to
	 * @param disconnectSlow 	true to have the server disconnect a slow receiver
	 * @param connectMode		LEGACY or PARALLEL connection mode
	 * @param channels 			array of child channels to connect to
	 */
	public EngineConnection(String host, int port, boolean disconnectSlow, ConnectMode connectMode, String ... channels) {
		// Host, channels and each channel element are checked here, so the getters never return
		// null for them; connectMode is not checked and may be null.
		if (host == null) 
			throw new NullPointerException("EngineConnection cannot be created with null host or channels");
		if (channels == null) 
			throw new NullPointerException("EngineConnection cannot be created with null host or channels");
		for (String channel : channels)
			if (channel == null) 
				throw new NullPointerException("EngineConnection cannot be created with a channels array containing null elements");
		this.host = host;
		this.port = port;
		// The caller's array is stored as given, and getChannels returns that same array, so later
		// changes on either side show up here.
		this.channels = channels;
		this.disconnectSlow = disconnectSlow;
		this.connectMode = connectMode;
	}
	/** Returns the child channels for this connection specification */
	public String[] getChannels() {
		return channels;
	}
	/** Returns the host name or address for this connection specification */
	public String getHost() {
		return host;
	}
	/** Returns the port number for this connection specification */
	public int getPort() {
		return port;
	}
	/** Returns the connect mode for this connection specification */
	public ConnectMode getConnectMode() {
		return connectMode;
	}
	/** Returns the disconnect slow option for this connection specification */
	public boolean getDisconnectSlow() {
		return disconnectSlow;
	}
	/** Returns a summary of this connection specification */
	@Override
	public String toString() {
		// With connectMode not PARALLEL, only " on" is printed before "channels", so LEGACY and
		// null look the same.
		return "EngineConnection to "+host+":"+port+(disconnectSlow?" diconnectSlow":"")
			+" on"+(connectMode==ConnectMode.PARALLEL?" parallel":"")+" channels "+Arrays.toString(channels);
	}
}
