package com.raldemex.iaf.beans;

import com.raldemex.iaf.IAFComponentStatus;
import com.raldemex.iaf.IAFManagement;
import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFStatus;
import com.raldemex.iaf.beans.interfaces.AdapterWatchOperationsInterface;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * A Java Bean which watches an Raldemex Adapter. 
 */
public class AdapterWatchBean extends AbstractAdapterManagementBean implements AdapterWatchOperationsInterface
{
	/**
	 * The logger is named after the superclass, so messages from this class appear under that
	 * logger.
	 */
	private static final Logger logger = Logger.getLogger(AbstractAdapterManagementBean.class);
	
	/** This program's (i.e. this class') name
	 */
	protected static final String PROGNAME = "AdapterWatchBean";


    // Command line options
    //

    /** Polling interval */
    private static int s_statusPollingInterval = 1000;
    /** Output Filename */
    private static String s_filename = null;
    /** Raw Output */
    private static boolean s_raw = false;
    /** Add header to output */
    private static boolean s_rawHeader = false;
    /** Poll once and exit */
    private static boolean s_once = false;

    /** Output */
    private static PrintWriter s_out = null; 
    
	/* Output in UTF8 */
	protected static boolean s_utf8 = false;


	/// Properties...
	///

	/** The period (in milliseconds) that the background thread shall sleep between 
	 *  polling for new status information. */
	private volatile int statusPollingInterval;
	/** The most recently received status object. */
	private volatile IAFStatus status;
	
	

	/// Threads...
	///
	
	/** The Status polling thread instance... */
	private StatusPollingThread statusPollingThread;



	/**
	 * Public no-argument constructor.
	 */
	public AdapterWatchBean()
	{
		super();
		
		logger.debug("AdapterWatchBean.<init> - in constructor.");
		
		this.init();
	}	// constructor() - end
	
	
	
	/**
	 * Convenience constructor. 
	 */
	public AdapterWatchBean(String socket_hostname, int socket_port, int polling_interval) throws IAFManagementException
	{
		// Chaining to the no-argument constructor runs init() first, so the interval it sets to
		// 1000 is then overwritten by polling_interval here.
		this();
		
		logger.debug("AdapterWatchBean.AdapterWatchBean(String, int, int) - setting properties to those passed as params...");			
		this.host = socket_hostname;
		this.port = socket_port;							
		this.statusPollingInterval = polling_interval;
						
		logger.debug("AdapterWatchBean.AdapterWatchBean(String, int, int) - calling connect()...");			
		// Connecting from the constructor means a failed connection throws IAFManagementException
		// and no bean is returned to the caller.
		this.connect();
	}	// AdapterWatchBean() - end

	
	
	/**
	 * Initialises this class's properties.
	 * 
	 */
	protected void init()
	{
		logger.debug("AdapterWatchBean.init() - entered.");

		// Init own class properties.
		//
		this.statusPollingInterval = 1000;
		this.statusPollingThread = null;
		this.status = null;
		
		logger.debug("AdapterWatchBean.init() - complete.\n");
	}	// init() - end
	

	
	/**
	 * Stops the poller, disconnects and closes any output file when the bean is shut down.
	 */
	protected void shutdownHookDelegate()
	{
		logger.debug("AdapterWatchBean.shutdownHookDelegate() - Stopping poller and calling disconnect()...");			
		try
		{
			// Stop polling thread before disconnecting.
			stopStatusPollingThread();
			
			// Disconnect from the remote Adapter.
			this.disconnect();
			
			// s_out is only closed when it wraps a file; when it wraps standard output it stays
			// open.
			if ( s_filename != null && s_out != null ) 
			{	
				s_out.flush();
				s_out.close();
			}
		}
		catch (Throwable t)
		{
			// Throwable is caught so that a failure while shutting down is logged instead of
			// escaping the shutdown path.
			logger.warn("AdapterWatchBean.shutdownHookDelegate() - trapped an exception while disconnecting.", t);
		}

		return;
	}



	/**
	 * Starts the connection to a remote Adapter's IAF Management service.
	 * 
	 * @throws IAFManagementException The connection to the specified Adapter could not be established. 
	 */
	protected synchronized void connect() throws IAFManagementException
	{		
		// Call super method.
		super.connect();
	}	// connect() - end
	
	
	
	/**
	 * Stops this instance of this bean from connecting to an Adapter.
	 */
	public synchronized void disconnect() throws IAFManagementException
	{			
		logger.debug("AdapterWatchBean.disconnect() - calling super.disconnect()...");
		
		// Call super method.
		super.disconnect();
		
		return;
	}	// disconnect() - end

	
	public void close() {
		try {
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}

	
	
	/**
	 * Starts this bean's status polling thread.
	 * 
	 * @throws IAFManagementException 
	 */
	public void startStatusPollingThread() throws IAFManagementException
	{
		IAFManagement adapterManagement;
		
		// Obtain and store this Management Interface instance (if necessary).
		adapterManagement = this.getIAFManagement();

		logger.debug("AdapterWatchBean.startStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on this ...");
		synchronized (this)
		{
			logger.debug("AdapterWatchBean.startStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

			// Create threads (if necessary).
			if (this.statusPollingThread == null)
			{
				logger.debug("AdapterWatchBean.startStatusPollingThread() - creating new status poller thread...");			
				this.statusPollingThread = new StatusPollingThread(this.statusPollingInterval);
			}

			// Start threads running.
			if (this.statusPollingThread != null && !this.statusPollingThread.isAlive())
			{
				logger.debug("AdapterWatchBean.startStatusPollingThread() - starting poller...");			
				this.statusPollingThread.start();
			}
			
			logger.debug("AdapterWatchBean.startStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
		}
	}	// startStatusPollingThread() - end
	
	

	/**
	 * Stops this bean's status polling thread.
	 * 
	 */
	public void stopStatusPollingThread()
	{
		logger.debug("AdapterWatchBean.stopStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on this ...");
		synchronized (this)
		{
			logger.debug("AdapterWatchBean.stopStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");

			// Stop threads.
			if (this.statusPollingThread != null)
			{
				logger.debug("AdapterWatchBean.stopStatusPollingThread() - stopping poller...");			
				this.statusPollingThread.finish();
				// finish() alone would take effect only after the current sleep; interrupt() ends
				// the sleep so the loop sees done straight away.
				this.statusPollingThread.interrupt();
				// Clearing the reference lets startStatusPollingThread create a new thread, since
				// a finished Thread cannot be started again.
				this.statusPollingThread = null;
			}
			
			logger.debug("AdapterWatchBean.stopStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
		}
	}	// stopStatusPollingThread() - end
	

	
	/**
	 * Retrieves the status directly from the remote Adapter. This method queries the remote Adapter's 
	 * IAFManagement object directly to obtain fresh details. If not required, the polling thread 
	 * can be stopped (see {@link #startStatusPollingThread()} and {@link #stopStatusPollingThread()}).
	 * 
	 * @return A class implementing the IAFStatus interface containing current status information.
	 * @throws IAFManagementException The status could not be obtained.
	 * @see com.raldemex.iaf.IAFStatus
	 */
	public IAFStatus getRemoteStatus() throws IAFManagementException
	{
		IAFManagement adapterManagement = getIAFManagement();
		
		logger.debug("AdapterWatchBean.getRemoteStatus() - calling getStatus()...");			
		return adapterManagement.getStatus();
	}	// getRemoteStatus() - end
	

	
	/**
	 * Sets the period between status updates to the user-provided value.
	 * 
	 * @param newStatusPollingInterval The new status polling interval required, in milliseconds.
	 */
	public void setStatusPollingInterval(int newStatusPollingInterval)
	{
		final int oldStatusPollingInterval = this.statusPollingInterval;
		// The field is set outside the lock but is volatile, so the poller reads the new value the
		// next time one is created.
		this.statusPollingInterval = newStatusPollingInterval;
		
		// Pass new value on to polling thread (if it exists).
		synchronized (this)
		{
			if (this.statusPollingThread != null)
				this.statusPollingThread.setInterval(this.statusPollingInterval);
		}

		// Notify any interested listeners of the property change.
		this.propertyChangeListeners.firePropertyChange("statusPollingInterval", new Integer(oldStatusPollingInterval), new Integer(statusPollingInterval));
	}	// setStatusPollingInterval() - end
	
	
	
	/**
	 * Returns the current status polling interval.
	 * 
	 * @return The status polling interval, in milliseconds.
	 */
	public int getStatusPollingInterval()
	{
		return this.statusPollingInterval;
	}	// getStatusPollingInterval() - end
	
	
	
	/**
	 * Sets the locally stored status property to the more recently obtained value.
	 * 
	 * @param newStatus The more recently obtained status.
	 */
	protected synchronized void setStatus(IAFStatus newStatus)
	{
		IAFStatus oldStatus = this.status;
		this.status = newStatus;
		
		// Notify any interested listeners of the property change.
		this.propertyChangeListeners.firePropertyChange("status", oldStatus, newStatus);
	}	// setStatus() - end
	
	

	/**
	 * Returns the current value for the Adapter's status.
	 * 
	 * @return The Adapter's status.
	 */
	public IAFStatus getStatus()
	{
		return this.status;
	}	// getStatus() - end
	
	
	
	/**
	 * Background thread responsible for polling an Adapter for new status information.
	 */
	class StatusPollingThread extends Thread
	{
		/** Flag indicating whether this thread has been asked to stop or not. */
		private boolean done = false;
		
		/** The time between successive retrievals of adapter status. */
		private int interval = 0;
		
		
		
		/**
		 * Convenience constructor.
		 * 
		 * @param polling_interval The time between successive retrievals of adapter status.
		 */
		public StatusPollingThread(int polling_interval)
		{
			// Call super method.
			super(AdapterWatchBean.PROGNAME + "$StatusPollingThread");
			
			// Init properties.
			logger.debug("AdapterWatchBean.StatusPollingThread.<init> - this: " + this.hashCode() + ", AdapterWatchBean@" + AdapterWatchBean.this.hashCode());
			this.interval = polling_interval;
		}	// StatusPollingThread() - end
		



		/**
		 * This method polls for new status information continuously, until asked to stop.
		 */
		public void run()
		{
			// Reset on every start, so a finish() called before start() is lost and the thread
			// will poll anyway.
			this.done = false;
			
			logger.debug("AdapterWatchBean.StatusPollingThread.run() - this: " + this.hashCode() + ",polling loop now starting...");

			// Repeatedly look for new data or connections until we're asked to stop.
			while (!this.done)
			{
				try
				{
					// Holding the bean's monitor across the remote getStatus() call makes
					// startStatusPollingThread, stopStatusPollingThread and
					// setStatusPollingInterval wait until the current poll returns.
					synchronized (AdapterWatchBean.this)
					{
						if (AdapterWatchBean.this.isBeanConnected())
						{
							IAFManagement adapterManagement;
							
							// Obtain and store this Management Interface instance (if necessary).
							adapterManagement = AdapterWatchBean.this.getIAFManagement();
							
							// Get status.
							AdapterWatchBean.this.setStatus(adapterManagement.getStatus());
						}
						else
						{
							// Not connected, so just wait.
							logger.debug("AdapterWatchBean.StatusPollingThread.run() - no IAFManagement interface available.");			
						}
					}
				}
				catch (Throwable t)
				{
					// Failures are logged and the loop carries on, so a broken connection only
					// skips this round rather than ending the thread.
					logger.warn("AdapterWatchBean.StatusPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}					

				// Usually we poll forever, but if only one poll requested...
				if ( s_once )
				{
					// With --once the whole JVM exits right after the first poll attempt, even if
					// that attempt threw, so at most one status line is written.
					System.exit(0);
				}

				// Nap until next poll...
				try { sleep(this.interval); } catch (InterruptedException e) { }
			}
		}	// run() - end
		

		
		/**
		 * Changes the time between successive retrievals of adapter status.
		 * 
		 * @param milliseconds The new time interval between successive retrievals of adapter status.
		 */
		public void setInterval(int milliseconds)
		{
			this.interval = milliseconds;
		}	// setInterval() - end
		
		
		
		/**
		 * Instructs the thread to stop running at it's earliest convenience. 
		 */
		public void finish()
		{
			this.done = true;
			
			return;
		}	// finish() - end
		
	}	// StatusPollingThread class - end


	/**
	 * Column names must stay in the same order as the fields written by writeRaw, so the two
	 * methods change together.
	 */
	private static void writeRawHeader(final PrintWriter writer, final IAFStatus status) {
		final StringBuffer sb = new StringBuffer();

		sb.append("Uptime (ms),Since Last Reconfig (ms),# Reconfigurations,# Transports,# Codecs,# Downstream Mappings,");
		sb.append("# Upstream Mappings,# Sinks,# Sources,# Transport Received,");
		sb.append("# Transport Sent,# Received,# Sent, Raldemex Status, Mapper Status");

		// The codec and transport columns are only named when the current status has at least one
		// of them, although writeRaw always writes both brace groups.
		if (status.getCodecStatus().length > 0) {
			sb.append(", Codec Status");
		}

		if (status.getTransportStatus().length > 0) {
			sb.append(", Transport Status");
		}
		writer.print(sb.toString());
	}

	private static void writeRaw(final PrintWriter writer, final IAFStatus status) {
		final StringBuffer sb = new StringBuffer();

		sb.append(status.getUptime());
		sb.append(",").append(status.getUptimeSinceLastReconfiguration());
		sb.append(",").append(status.getNumReconfigurations());
		sb.append(",").append(status.getNumTransports());
		sb.append(",").append(status.getNumCodecs());
		sb.append(",").append(status.getNumDownstreamMappings());
		sb.append(",").append(status.getNumUpstreamMappings());
		sb.append(",").append(status.getNumRaldemexSinks());
		sb.append(",").append(status.getNumRaldemexSources());
		sb.append(",").append(status.getNumTransportReceived());
		sb.append(",").append(status.getNumTransportSent());
		sb.append(",").append(status.getNumRaldemexReceived());
		sb.append(",").append(status.getNumRaldemexSent());
		// Raldemex and mapper status are wrapped in brackets and codecs and transports in braces,
		// giving fields that a parser can tell apart, e.g. 5000,...,[OK],[OK],{c1:[OK]},{}.
		sb.append(",[").append(status.getRaldemexStatus().getStatus()); 
		sb.append("],[").append(status.getMapperStatus().getStatus());
		sb.append("],");

		final IAFComponentStatus[] codecStats = status.getCodecStatus();
		sb.append('{');
		for (int i = 0; i < codecStats.length; i++) {
			// A comma goes only between entries, so an empty array gives "{}".
			if (i != 0) {
				sb.append(",");
			}
			sb.append(codecStats[i].getName());
			sb.append(":[");
			sb.append(codecStats[i].getStatus());
			sb.append("]");
		}
 
		sb.append("},{");
		final IAFComponentStatus[] transportStats = status.getTransportStatus();
		for (int i = 0; i < transportStats.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(transportStats[i].getName());
			sb.append(":[");
			sb.append(transportStats[i].getStatus());
			sb.append("]");
		}
		sb.append('}');

		writer.print(sb.toString());
	}

    public static void main(final String[] args) {
        parseCommandLine(args);

		try {
			final AdapterWatchBean watchBean = new AdapterWatchBean(s_host, s_port, s_statusPollingInterval);

			//
			//  initialise output stream
			//

			initialiseOutput();

			// decimal is configured with two fraction digits but is not used below.
			final NumberFormat decimal = NumberFormat.getInstance();
			decimal.setMaximumFractionDigits(2);
			decimal.setMinimumFractionDigits(2);

			watchBean.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(final PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("status")) {
						final IAFStatus stats = (IAFStatus) evt.getNewValue();
						// The header is written before every raw record, not just the first, so
						// with -t each record is preceded by its own header line.
						if (( s_rawHeader ) && ( s_raw )) {
							writeRawHeader(s_out, stats);
							s_out.println();
							s_out.flush();
						}

						if (s_raw) {
							writeRaw(s_out, stats);
							s_out.println();
							s_out.flush();
						} else {
							s_out.println(stats);
							s_out.println("");
							s_out.flush();
						}
					} else if (evt.getPropertyName().equals("beanConnected")) {
						boolean connected = ((Boolean) evt.getNewValue()).booleanValue();
						if (!connected) {
							System.err.println("Lost connection with the Adapter.");
						} else {
							System.err.println("Got a new connection with the Adapter.");
						}
					}
				}
			});

			if (!s_once) { System.err.println("CTRL-C to exit..."); }
			// main returns once the poller starts; the non-daemon poller thread keeps the JVM
			// running until exit or CTRL-C.
			watchBean.startStatusPollingThread();
		} catch (Throwable t) {
			// Any failure, including a failed connect, is reduced to this single message and main
			// then returns.
			System.err.println("ERROR - There was a problem creating the AdapterWatchBean.");
		}
    }

    private static void initialiseOutput() {
        // If no filename, send output to stdout; 
        //     just return (now a PrintWriter)
        //
        s_out = new PrintWriter(System.out);
        if (s_filename == null) {
            return;
        }

        // We have a filename to write to
        //
        File outFile = new File(s_filename);
        try {
            s_out = new PrintWriter(I18N.createWriter(outFile, s_utf8) );
        }
        // If something goes wrong, report it; and continue using stdout
        //
        catch (Exception e) {
            System.err.println("ERROR - cannot write to output file, using stdout.");
            // Clearing the name keeps shutdownHookDelegate from closing the stdout writer.
            s_filename = null;
        }
    }

	private static void parseCommandLine(final String[] args) {
		// Parse command line; an option missing its value is treated as unknown
		int i = 0;

		while (i < args.length) {
			String arg = args[i++];

			// The i < args.length check makes an option given without its value fall through to
			// the usage branch and exit with -1.
			if ((arg.equals("-n") || arg.equals("--host") || arg.equals("--hostname")) && i < args.length) {
				s_host = args[i++];
			}
			else if ((arg.equals("-p") || arg.equals("--port")) && i < args.length) {
				// Port
				s_port = Integer.parseInt(args[i++]);
			}
			else if ((arg.equals("-i") || arg.equals("--interval")) && i < args.length) {
				// Polling interval
				s_statusPollingInterval = Integer.parseInt(args[i++]);
			}
			else if ((arg.equals("-f") || arg.equals("--filename")) && i < args.length) {
				// Filename
				s_filename = args[i++];
			}
			else if (arg.equals("-v") || arg.equals("--verbose")) {
				// Verbose
				s_verbose = true;
			}
			else if (arg.equals("-r") || arg.equals("--raw")) {
                	        // Raw output
	                s_raw = true;
			}
			else if (arg.equals("-t") || arg.equals("--title")) {
                	        // Raw output header
	                s_rawHeader = true;
			}
			else if (arg.equals("-o") || arg.equals("--once")) {
	                s_once = true;
			}
            else if (arg.equals("-u") || arg.equals("--utf8")) {
                s_utf8 = true;
            }
			else if (arg.equals("-V") || arg.equals("--version")) {
                System.out.println("Raldemex AdapterWatchBean version 10.5.4.1.386484");
				System.exit(0);
			} 
			else if (arg.equals("-h") || arg.equals("--help")) {
				printUsage();
				System.exit(0);
			}
			else {
				// Any unrecognised argument prints usage and exits with -1, so the file arguments
				// shown in the usage line are rejected too.
				printUsage();
				System.exit(-1);
			}
		}
	}	// parseCommandLine() - end
	
	
	
	/**
	 * Prints the standalone program's usage details.
	 */
	private static void printUsage()
	{
		System.out.println("");
		System.out.println("Raldemex AdapterWatchBean version 10.5.4.1.386484");
		System.out.println("Copyright (c) 2013-2020 Example Vendor, Sampleton, Exampleland and/or Example Vendor USA \nInc., Demoville, EX, USA, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.");
		System.out.println("");
		System.out.println("Usage: java com.raldemex.iaf.beans.AdapterWatchBean [ options ] [ file1 [ file2 ... ] ]");
		System.out.println("");
		System.out.println("Where options include:");
		System.out.println("    -h | --help                This message");
		System.out.println("    -n | --hostname <host>     Connect to an adapter on <host>");
		System.out.println("    -p | --port <port>         Adapter is listening on <port>");
		System.out.println("    -i | --interval <ms>       Pause for <ms> milliseconds between polling");
		System.out.println("    -f | --filename < file>     Write to < file> instead of to standard out");
		System.out.println("    -r | --raw                 Raw (i.e. parser friendly) output");
		System.out.println("    -t | --title               Add header to output (Raw mode only)");
		System.out.println("    -o | --once                Poll once then exit");
		System.out.println("    -v | --verbose             Be more verbose");
		System.out.println("    -u | --utf8                Output in UTF8, do not convert");
		System.out.println("    -V | --version             Print program version info");
		System.out.println("");
	}	// printUsage() - end
	

	
}	// AdapterWatchBean class - end
