package com.raldemex.iaf.beans;

import com.raldemex.iaf.IAFManagement;
import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFStatus;
import com.raldemex.iaf.beans.interfaces.AdapterManagementOperationsInterface;
import com.raldemex.iaf.beans.interfaces.AdapterWatchOperationsInterface;
import com.raldemex.util.Logger;

import java.util.Arrays;

/**
 * The AdapterClientBean provides an easy-to-use JavaBean to get at the functionality
 * exposed by the IAFManagement interface (located on the remote IAF). The AdapterClientBean 
 * is intended to be used in both graphical tools and as an embedded 
 * component within a larger program.
 * 
 * This AdapterClientBean can also start a background thread that continuously polls the remote
 * IAF until it is stopped. This thread obtains an IAFStatus object and issues a "propertyChange"
 * notification (through a PropertyChangeSupport object) anytime a new status has been obtained.
 * The StatusPollingInterval shall determine how long (in milliseconds) this background thread
 * shall sleep between polls.
 * 
 * From the command line, this AdapterClientBean can be used to initiate a reload, suspend,
 * resume or shutdown of an IAF upon which the bean has connected. Automatic retry of connection
 * failures is not attempted.
 */
public class AdapterClientBean extends AbstractAdapterManagementBean
			implements AdapterWatchOperationsInterface, AdapterManagementOperationsInterface
{
	/**
	 * Log output is recorded under the AbstractAdapterManagementBean logger category, so it shares
	 * level settings with the base class.
	 */
	final private static Logger logger = Logger.getLogger(AbstractAdapterManagementBean.class);

	protected static final String PROGNAME = "AdapterClientBean";
	
	/**
	 * INVALID means no operation has been chosen yet; parseCommandLine uses it to reject a second
	 * operation flag and to require at least one.
	 */
	private static enum Operation { RELOAD, QUIT, SUSPEND, RESUME, INVALID };
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Command-line member variables
	///////////////////////////////////////////////////////////////////////////////////////////
	private static Operation s_operation = Operation.INVALID;

	///////////////////////////////////////////////////////////////////////////////////////////
	// bean properties
	///////////////////////////////////////////////////////////////////////////////////////////
	protected volatile int statusPollingInterval;

	/**
	 * The most recent status written by the polling thread through setStatus. It stays null until
	 * the first successful poll.
	 */
	protected volatile IAFStatus status;
	
	protected volatile StatusPollingThread statusPollingThread;
	/**
	 * Guards creation, start, stop and interval changes of statusPollingThread. It is separate
	 * from the bean monitor, so these calls do not wait behind connect or disconnect.
	 */
	private final Object statusPollingThreadLock = new Object();


	/**
	 * The default/standard bean constructor. Properties may be set individually. 
	 */
	public AdapterClientBean() {
		super();
		logger.debug("AdapterClientBean.<init> - in constructor.");
		init();
	}

	/**
	 * A constructor that takes a few common properties. This constructor then calls the
	 * connect() method, and passes any exceptions thrown directly "up the stack." 
	 * 
	 * @param socket_hostname
	 * @param socket_port
	 * @param polling_interval
	 * @throws IAFManagementException
	 */
	public AdapterClientBean(String socket_hostname, int socket_port, int polling_interval)
		throws com.raldemex.iaf.IAFManagementException
	{
		// Runs init() first, so the default 1000 ms interval is overwritten by polling_interval
		// before connect() is called.
		this();

		logger.debug("AdapterClientBean.AdapterClientBean(String, int, int) - setting properties to those passed as params...");
		host = socket_hostname;
		port = socket_port;
		statusPollingInterval = polling_interval;

		logger.debug("AdapterClientBean.AdapterClientBean(String, int, int) - calling connect()...");
		// If connect() throws, the exception leaves the constructor and no bean reference is
		// returned.
		connect();
	}

	/**
	 * Resets the polling state to defaults: a 1000 ms interval, no thread and no cached status.
	 */
	protected void init()
	{
		logger.debug("AdapterClientBean.init() - entered.");
		statusPollingInterval = 1000;
		statusPollingThread = null;
		status = null;
		logger.debug("AdapterClientBean.init() - complete.\n");
	}

	@Override
	protected void shutdownHookDelegate()
	{
		logger.debug("AdapterClientBean.shutdownHookDelegate() - Stopping poller and calling disconnect()...");
		try {
			// The poller is stopped before disconnect, so it does not try to poll a connection
			// that is being torn down. Any Throwable is logged rather than thrown out of the
			// shutdown path.
			stopStatusPollingThread();
			disconnect();
		} catch (Throwable t) {
			logger.warn("AdapterClientBean.shutdownHookDelegate() - trapped an exception while disconnecting.", t);
		}
	}

	/**
	 * Synchronized on the bean. The polling loop holds this same monitor while it checks the
	 * connection and fetches status, so a poll never runs in the middle of a connect or
	 * disconnect.
	 */
	@Override
	protected synchronized void connect()
		throws com.raldemex.iaf.IAFManagementException
	{
		logger.debug("AdapterClientBean.connect() - called.");
		super.connect();
		logger.debug("AdapterClientBean.connect() - completed normally.");
	}

	@Override
	protected synchronized void setBeanConnected(boolean b)
	{
		super.setBeanConnected(b);
	}

	@Override
	public synchronized void disconnect()
		throws com.raldemex.iaf.IAFManagementException
	{
		logger.debug("AdapterClientBean.disconnect() - calling super.disconnect()...");
		super.disconnect();
	}
	
	/**
	 * Disconnect from the Adapter Framework
	 */
	@Override
	public void close() {
		try {
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}
	
	@Override
	@Deprecated
	public void dispose() {
		close();
	}
	
	@Override
	public void startStatusPollingThread()
		throws com.raldemex.iaf.IAFManagementException
	{
		// Called for its exception. If no management handle can be obtained, the method throws
		// before any thread is created.
		getIAFManagement();

		logger.debug("AdapterClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on status polling thread lock...");
		synchronized (statusPollingThreadLock) {
			logger.debug("AdapterClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");
			if (statusPollingThread == null) {
				logger.debug("AdapterClientBean.startStatusPollingThread() - creating new status poller thread...");
				// The thread is built with the interval current at this moment. Later changes
				// reach it through setInterval.
				statusPollingThread = new StatusPollingThread(statusPollingInterval);
			}
			// A Thread can be started only once. The isAlive check keeps a second call from
			// starting the running poller again.
			if ((statusPollingThread != null) && (!statusPollingThread.isAlive())) {
				logger.debug("AdapterClientBean.startStatusPollingThread() - starting poller...");
				statusPollingThread.start();
			}
			logger.debug("AdapterClientBean.startStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
		}
	}

	@Override
	public void stopStatusPollingThread()
	{
		logger.debug("AdapterClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", waiting for synchronized lock on this ...");
		synchronized (statusPollingThreadLock)
		{
			logger.debug("AdapterClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", in synchronized block ...");
			if (statusPollingThread != null) {
				logger.debug("AdapterClientBean.stopStatusPollingThread() - stopping poller...");
				// finish() ends the loop, and interrupt() wakes the thread from sleep so it exits
				// without waiting out the full interval. The reference is cleared, so the next
				// start builds a new thread.
				statusPollingThread.finish();
				statusPollingThread.interrupt();
				statusPollingThread = null;
			}
			logger.debug("AdapterClientBean.stopStatusPollingThread() - this: " + this.hashCode() + ", leaving synchronized block ...");
		}
	}

	/**
	 * Makes a remote call on every invocation. getStatus() instead returns the value cached by the
	 * poller.
	 */
	@Override
	public IAFStatus getRemoteStatus()
		throws com.raldemex.iaf.IAFManagementException
	{
		IAFManagement adapterManagement = getIAFManagement();

		logger.debug("AdapterClientBean.getRemoteStatus() - calling getStatus()...");
		return adapterManagement.getStatus();
	}
	
	// AdapterManagementOperationsInterface methods

	@Override
	public void reload() throws IAFManagementException {
		IAFManagement adapterManagement = getIAFManagement();
		logger.debug("AdapterClientBean.reload() - calling reload()...");
		adapterManagement.reload();
	}

	@Override
	public void shutdown() throws IAFManagementException {
		IAFManagement adapterManagement = getIAFManagement();
		logger.debug("AdapterClientBean.shutdown() - calling shutdown()...");
		adapterManagement.shutdown();

	}

	@Override
	public void suspend() throws IAFManagementException {
		IAFManagement adapterManagement = getIAFManagement();
		logger.debug("AdapterClientBean.suspend() - calling suspend()...");
		adapterManagement.suspend();
	}

	@Override
	public void resume() throws IAFManagementException {
		IAFManagement adapterManagement = getIAFManagement();
		logger.debug("AdapterClientBean.resume() - calling resume()...");
		adapterManagement.resume();
	}

	// AdapterWatchOperationsInterface methods
	
	@Override
	public void setStatusPollingInterval(int newStatusPollingInterval)
	{
		int oldStatusPollingInterval = statusPollingInterval;
		statusPollingInterval = newStatusPollingInterval;
		// The field is assigned outside the lock, but handing it to a live thread happens under
		// the lock, so the update cannot reach a thread that stop has already cleared.
		synchronized (statusPollingThreadLock)
		{
			if (statusPollingThread != null)
				statusPollingThread.setInterval(statusPollingInterval);
		}
		// This is the bound-property event declared in the BeanInfo. Listeners are not notified
		// when the old and new values are equal.
		propertyChangeListeners.firePropertyChange("statusPollingInterval", new Integer(oldStatusPollingInterval), new Integer(statusPollingInterval));
	}

	@Override
	public int getStatusPollingInterval()
	{
		return statusPollingInterval;
	}

	/**
	 * Called by the polling thread while it holds the bean monitor, so listeners are notified on
	 * that thread and while that lock is held.
	 */
	synchronized protected void setStatus(IAFStatus newStatus)
	{
		IAFStatus oldStatus = status;
		status = newStatus;
		propertyChangeListeners.firePropertyChange("status", oldStatus, newStatus);
	}

	@Override
	public IAFStatus getStatus()
	{
		return status;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Peer classes
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * A background polling thread is started so that the remote handle may be used to get an
	 * IAFStatus instance which is then "cached" locally and returned immediately in response
	 * to get requests. Whenever a new status is obtained, this thread shall fire a 
	 * PropertyChangeEvent on the bounded "status" property.
	 */
	class StatusPollingThread extends Thread
	{
		private volatile boolean done = false;
		private int interval = 0;

		public StatusPollingThread(int polling_interval)
		{
			super("AdapterClientBean$StatusPollingThread");
			logger.debug("AdapterClientBean.StatusPollingThread.<init> - this: " + this.hashCode() + ", AdapterClientBean@" + AdapterClientBean.this.hashCode());
			interval = polling_interval;
		}

		@Override
		public void run()
		{
			// Every pass of the loop, including a failed one, is followed by a sleep of the
			// current interval. A new interval takes effect after the sleep that is already
			// running.
			logger.debug("AdapterClientBean.StatusPollingThread.run() - this: " + this.hashCode() + ",polling loop now starting...");

			while (!this.done) {
				try {
					// lock to protect the connect()/disconnect() operations on the beans
					synchronized (AdapterClientBean.this) {
						if (isBeanConnected()) {
							IAFManagement adapterManagement = getIAFManagement();
							setStatus(adapterManagement.getStatus());
						} else {
							logger.debug("AdapterClientBean.StatusPollingThread.run() - no IAFManagement interface available.");
						}
					}
				} catch (Exception t) {
					logger.warn("AdapterClientBean.StatusPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}
				try {
					// An interrupt only cuts the sleep short. The loop then exits if finish() has
					// set done.
					sleep(interval);
				} catch (java.lang.InterruptedException e) {
				}
			}
		}

		public void setInterval(int milliseconds)
		{
			this.interval = milliseconds;
		}

		public void finish()
		{
			this.done = true;
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Command-line parsing / methods
	///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Attempt to parse the command line arguments to this program. If there are
	 * any syntax errors and/or conflicting arguments, then print the list of options and exit.
	 */
	private static void parseCommandLine(String[] args)
	{
		int i = 0;

		try {
			// An option that takes a value (-n, -p) with nothing after it falls through to the
			// usage-and-exit branch. A port that is not a number throws NumberFormatException,
			// which the outer catch handles.
			while (i < args.length)
			{
				String arg = args[i++];
				if ((arg.equals("-n") || arg.equals("--host") || arg.equals("--hostname")) && (i < args.length))
					s_host = args[i++];
				else if (arg.equals("-h") || arg.equals("--help")) {
					printUsage();
					System.exit(0);
				}
				else if (arg.equals("-V") || arg.equals("--version")) {
					System.out.println("Raldemex AdapterClientBean version 10.5.4.1.386484");
					System.exit(0);
				}
				else if ((arg.equals("-p") || arg.equals("--port")) && (i < args.length))
					s_port = Integer.parseInt(args[i++]);
				else if (arg.equals("-v") || arg.equals("--verbose"))
					s_verbose = true;
				else if (arg.equals("-r") || arg.equals("--reload")) {
					// Only one operation flag is allowed. A second one, even a repeat of the same
					// flag, prints usage and exits with -1.
					if (s_operation != Operation.INVALID) {
						printUsage();
						System.exit(-1);
					}
					s_operation = Operation.RELOAD;
				}
				else if (arg.equals("-s") || arg.equals("--suspend")) {
					if (s_operation != Operation.INVALID) {
						printUsage();
						System.exit(-1);
					}
					s_operation = Operation.SUSPEND;
				}
				else if (arg.equals("-t") || arg.equals("--resume")) {
					if (s_operation != Operation.INVALID) {
						printUsage();
						System.exit(-1);
					}
					s_operation = Operation.RESUME;
				}
				else if (arg.equals("-q") || arg.equals("--quit")) {
					if (s_operation != Operation.INVALID) {
						printUsage();
						System.exit(-1);
					}
					s_operation = Operation.QUIT;
				}
				else {
					printUsage();
					logger.error("AdapterClientBean.parseCommandLine(): argument: \"" + arg 
							 + "\"; args = " + Arrays.toString(args));
					System.exit(-1);
				}
			}
		} catch (Exception ex) {
			System.out.println(ex);
			printUsage();
			logger.error("AdapterClientBean.parseCommandLine(): ", ex);
			System.exit(-1);
		}

		// Having no operation at all is also rejected, so main() always receives one of the four
		// operations.
		if (s_operation == Operation.INVALID)
		{
			printUsage();
			System.exit(-1);
		}
	}

	/**
	 * Print usage of this program.
	 */
	private static void printUsage()
	{
		//Header
		System.out.println("");
		System.out.println("Raldemex AdapterClientBean version 10.5.4.1.386484");
		System.out.println("Copyright (c) 2013-2020 Example Vendor Ltd, Sampletown, and/or Example Vendor Holdings \nInc., Othertown, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Ltd.");
		System.out.println("");
		System.out.println("Usage: java com.raldemex.iaf.beans.AdapterClientBean [ options ]");
		System.out.println("");
		System.out.println("Where options include:");
		System.out.println("    -h | --help                This message");
		System.out.println("    -n | --hostname <host>     Connect to an IAF on <host>");
		System.out.println("    -p | --port <port>         IAF is listening on <port>");
		System.out.println("    -r | --reload              Tell the IAF to reload its config");
		System.out.println("    -s | --suspend             Tell the IAF to suspend event sending");
		System.out.println("    -t | --resume              Tell the IAF to resume event sending");
		System.out.println("    -q | --quit                Tell the IAF to shut down");
		System.out.println("    -v | --verbose             Be more verbose");
		System.out.println("    -V | --version             Print program version info");
		System.out.println();
		System.out.println("    One of --reload, --quit, --suspend, -q, -r or -s must be specified");
		System.out.println();
	}

	/**
	 * Simple command-line entry point for the AdapterClientBean. The command-line
	 * arguments are parsed, then a bean is created, connected and used to perform
	 * the requested operation.
	 */
	public static void main(String[] args)
	{
		parseCommandLine(args);
		// The process exit code comes from main(): 0 on success, 1 if the bean could not be
		// created or connected, and 2 if the operation failed.
		System.exit(main());
	}
	
	private static int main()
	{
		AdapterClientBean managementBean;
		int returnVal = 0;

		// Try to create the bean
		try {
			if (s_verbose) System.out.println("Connecting AdapterClientBean to " + s_host + ":" + s_port);
			// The constructor connects immediately, so a host or port that cannot be reached ends
			// up in the catch below.
			managementBean = new AdapterClientBean(s_host, s_port, 1000);
		} catch (Throwable t) {
			System.err.println("ERROR - There was a problem creating the AdapterClientBean: " + t);

			logger.error("AdapterClientBean.main(): unexpected error: ", t);

			// return directly without ever having created the bean
			return 1;
		}

		// Try to perform the desired operation
		try {
			switch (s_operation)
			{
				case RELOAD: managementBean.reload();   break;
				case SUSPEND: managementBean.suspend();   break;
				case RESUME: managementBean.resume();   break;
				case QUIT: managementBean.shutdown(); break;
				default: break;
			}
		} catch (Throwable t) {
			System.err.println("ERROR - Problem communicating with the IAF: " + t);
			returnVal = 2;

			logger.error("AdapterClientBean.main(): error executing IAF operation: ", t);
			t.printStackTrace();

			// the bean is still disconnected below before returning
			return returnVal;
		} finally {
			// Try to disconnect the bean and display any error on the screen.
			logger.debug("AdapterClientBean.main(): disconnecting bean...");
			try
			{
				if (s_verbose) System.out.println("Disconnecting AdapterClientBean...");
				// A failure to disconnect is printed but does not change returnVal.
				managementBean.disconnect();
			} catch (Throwable t) {
				logger.error("AdapterClientBean.main(): error disconnecting bean: ", t);
				t.printStackTrace();
			}

		}

		if (s_verbose) System.out.println("Done.");

		logger.info("AdapterClientBean.main(): completed successfully.");
		
		return returnVal;
	}
}
