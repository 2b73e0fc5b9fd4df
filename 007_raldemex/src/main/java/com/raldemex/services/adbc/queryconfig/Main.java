/*
 * Reads a query configuration file, picks one named query, connects to a correlator and its ADBC
 * adapter, and plays the query back while printing progress. parseAndRun fills the instance fields
 * from the command-line arguments. runConfig then loads the file, waits up to 30 seconds for a
 * connection, builds and starts the query, and returns, leaving a monitor thread to watch the
 * link. propertyChange receives connection and query events and, when the query finishes, calls
 * closeDatabase, which sets queryDone so the monitor thread ends. The connected and queryDone
 * flags are shared between the main thread, the helper threads and these callbacks.
 */
package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.DataServiceFactory;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.CloseDatabase;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.util.ExceptionUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Passes itself as the listener to the data service factory and to the query, so connection
 * changes and query progress all arrive in propertyChange.
 */
public class Main implements PropertyChangeListener{

	/**
	 * Used only in the banner that printUsage prints.
	 */
	private static final String VERSION = "1.0";
	
	private static final String DEFAULT_CORRELATOR_HOSTNAME = "localhost";
	private static final int DEFAULT_CORRELATOR_PORT = 15903;
	
	/**
	 * Passed both to DataPlayer.createQuery and to getBatchSizeFromSpeed, which derives the
	 * query's row limit.
	 */
	private static final float DEFAULT_PLAYBACK_SPEED = 10f;
			
	private String correlator_hostname = DEFAULT_CORRELATOR_HOSTNAME;
	private Integer correlator_port = DEFAULT_CORRELATOR_PORT;
	
	private String queryConfigFile = null;
	private String queryName = null;
	
	/**
	 * Zero means not given on the command line, which makes runConfig fall back to the environment
	 * variable of the same name.
	 */
	private int reqRespTimeout = 0;
	
	private Float speed = DEFAULT_PLAYBACK_SPEED;

	/**
	 * Empty unless --username or --password is given; passed unchanged to createQuery.
	 */
	private String username = "";
	private String password = "";
	
	private IQuery.RETURN_TYPE returnType = IQuery.RETURN_TYPE.Native;

	private IDataService dataService = null;
	
	/**
	 * The status thread sets connected to true once, while holding this lock, and notifies it; the
	 * main thread waits on it with a timeout.
	 */
	private Object connectionMutex = new Object();
	private boolean connected = false;
	
	private IQuery theQuery = null;
	
	/**
	 * Ends the monitor thread's loop; set by closeDatabase or when a disconnect event arrives.
	 */
	private boolean queryDone = false;
	
	private boolean backTest = true;
	
	/**
	 * parseAndRun must come first because runConfig needs queryConfigFile and queryName.
	 * parseAndRun exits the process if either is missing, so runConfig only runs with both set.
	 */
	public static void main(String[] args) {
		Main mainProgram = new Main();
		mainProgram.parseAndRun(args);
		
		mainProgram.runConfig();

	}
	
	private void runConfig() {
		FileInputStream fis = null;
		try {
			File configFile = new File(queryConfigFile);
			fis = new FileInputStream(configFile);
			//
			// find the queryObject we are interested
			//
			List<QueryObject> queryObjectList = DataPlayer.stream2QueryObjectList(fis);
			// A null list is treated as a file with no queries and ends the process with exit code
			// 2.
			if (queryObjectList == null) {
				System.err.println("No defined query in " + configFile.getAbsolutePath());
				System.exit(2);
			}
			QueryObject theQueryObject = null;
			// The first entry whose name matches exactly (case-sensitive) is used; any later
			// entries with the same name are ignored.
			for (QueryObject qObj : queryObjectList) {
				if (qObj.getName().equals(this.queryName)) {
					theQueryObject = qObj;
					break;
				}
			}
			
			if (theQueryObject == null) {
				System.err.println("Cannot find queryName - " + this.queryName + ".  "
				        + "Please make sure " + "--query" + " <queryName> is correct.");
				System.err.println("Configured queries are :");
				for (QueryObject qObj : queryObjectList) {
					System.err.println(qObj.getName());					
				}
				
				System.exit(2);
			}
		
			// A positive --requestResponseTimeout wins over the environment. For example, with no
			// option and the variable set to 5000, the value becomes 5000; with the variable set
			// to "abc", a message is printed and the value stays 0.
			if (this.reqRespTimeout <= 0) {
				String reqRespTimeoutStr = System.getenv(IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS);
				if (reqRespTimeoutStr != null) {
					try {
						this.reqRespTimeout = Integer.valueOf(reqRespTimeoutStr);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value for environment variable " + 
								IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS + ", override ignored.");
					}
				}
			}
			// A value is published as a system property only when it is positive, and this happens
			// before the data service is created.
			if (this.reqRespTimeout > 0) {
				System.setProperty(IDataService.PROP_REQUEST_RESPONSE_TIMEOUT_MS, 
						Integer.toString(this.reqRespTimeout));
			}
					
			//
			// use the correlator and ADBC adapter IP and port to connect to data service
			//
			dataService = DataServiceFactory.createADBCService(this.correlator_hostname, this.correlator_port.intValue(), new HashMap(), this);
			
			//
			// put up a bit of status
			//
			Thread testConnectionThread = new Thread(new Runnable() {
				// Polls every 2 seconds and prints each stage message at most once: first while
				// the correlator is unreachable, then while the adapter is not yet ready.
				public void run() {
					boolean connectCorrelatorPrinted = false;
					boolean connectADBCPrinted = false;
					while (!connected) {
						if (!dataService.isConnected()) {
							if (!connectCorrelatorPrinted) {
								System.out.println("Connecting to correlator...");
								connectCorrelatorPrinted = true;
							}
						} else {
							// Being connected to the correlator is not enough; the data service
							// must also report ready before the main thread is released.
							if (dataService.isDataServiceReady()) {
								System.out.println("Connection established!");
								synchronized (connectionMutex) {
									connected = true;
									connectionMutex.notify();
								}
								return;
							} else {
								if (!connectADBCPrinted) {
									System.out.println("Connecting to ADBC Adapter...");
									connectADBCPrinted = true;
								}
							}
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {}
					}
				}
			});
			testConnectionThread.start();
			
			// The flag is checked under the lock before waiting, so a notify that happened before
			// this point is not missed. wait returns on notify or after 30 seconds, and the flag
			// is checked again below.
			synchronized (connectionMutex) {
				if (!connected) {
					connectionMutex.wait(30 * 1000L);
				}
			}

			// On timeout the process exits with code 2.
			if (!connected) {
				System.err.println("No connection after trying for " + 
						(30 + " seconds.  Please make sure correlator and ADBC adapter are running"));
				System.exit(2);
			}
			
			theQuery = DataPlayer.createQuery(this.dataService, theQueryObject, this.username, this.password, this.speed);
			
			if (theQuery == null) {
				System.err.println("Failed creating query.");
				System.exit(2);
			}
			
			//
			// add a shutdown hook
			//
			Runtime.getRuntime().addShutdownHook(new Thread() {
				// System.exit calls elsewhere also run this hook. After a normal finish,
				// closeDatabase has already destroyed the service, so the guard skips a second
				// close and only the message is printed.
				public void run() {
					System.out.println("Shutting down...");
		            if ((theQuery != null) && (dataService != null) && !dataService.isDestroyed()) {
						closeDatabase();
		            }
				}
			});
			//
			// start query
			//
			theQuery.setBacktest(this.backTest);
			// The batch size sent to the query is derived from the playback speed rather than set
			// on its own.
			theQuery.setRowLimit(DataPlayer.getBatchSizeFromSpeed(this.speed));
			theQuery.setReturnType(this.returnType);
			
			// Both listeners are attached before start, so status and completion events raised
			// once the query runs reach propertyChange.
			theQuery.addQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, this);
			theQuery.addQueryListener(IQuery.PROPERTY_QUERY_DONE, this);
							
			theQuery.start();
		}  catch (FileNotFoundException fnfe) {
			// A missing config file and any other failure during setup end with exit code 1, while
			// lookup and connection problems above use code 2.
			fnfe.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			System.err.println("Fatal error.  Exception : " + ExceptionUtil.getMessageFromException(e));
			System.exit(1);
		} finally {
			// The stream is only needed for parsing, so it is closed whatever the outcome; a
			// failure on close is ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		
		// After runConfig returns, this thread keeps checking the correlator link every 2 seconds.
		// It exits with code 2 if the link drops, and stops once queryDone is set.
		Thread longRunningThread = new Thread(new Runnable() {
			public void run() {
				while (!queryDone) {
					try {
						if (!dataService.isConnected()) {
							System.err.println("Disconnected from correlator/ADBC Adapter.  Program end.");
							System.exit(2);
						}
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		longRunningThread.start();

	}

	private static void printUsage() {
		System.out.println("Raldemex adbc_management version "+VERSION+
"\nCopyright (c) 2013-2021 Example Vendor, Sampletown, Examplestan and/or Example Vendor US \n"+
"Inc., Othertown, XY, Examplestan, and/or its subsidiaries and/or its affiliates and/or \n"+
"their licensors. \n"+
"Use, reproduction, transfer, publication or disclosure is prohibited except as \n"+
"specifically provided for in your License Agreement with Example Vendor.\n"+
"\n"+
"Usage: adbc_management --query <queryName> --configFile < file> [ options ]\n"+
"\n"+
"Where options include:\n"+
"    -h | --help                       This message.\n"+
"    -n | --hostname <host>            Connect to correlator on <host>.  Default to localhost.\n"+
"    -p | --port <port>                Connect to correlator on <port>.  Default to 15903.\n"+
"    --query <queryName>               Run the query <queryName> specified in the \n"+
"                                      query configuration file.\n"+
"    --configFile < file>               Query configuration file to use. \n"+
"    --username <user>                 Optional username for database connection. \n"+
"    --password <password>             Optional password for database connection. \n"+
"    --returnType <returnType>         Optional returnType of playback events. \n"+
"                                      Default is native. \n"+
"    --backTest <true|false>           Optional switch to generate time event from data. \n"+
"                                      Use false if correlator is not running -Xclock option. \n"+
"                                      Default is true. \n"+
"    --speed <playBackSpeed>           Optional speed for playing back query.\n"+
"                                      <= 0.0, as fast as possible.  \n"+
"                                      > 0.0 for some multiple of playback speed. \n"+
"                                      (Ignored if --backTest false is used.) \n");
	}

	/**
	 * Option names match case-insensitively. Each option that takes a value consumes the next
	 * argument by advancing i, and an unknown option or a missing value exits with code 1.
	 */
	private void parseAndRun(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equalsIgnoreCase("-h") || option.equalsIgnoreCase("--help")) {
				printUsage();
				System.exit(0);
			} else if (option.equalsIgnoreCase("-n") || option.equalsIgnoreCase("--hostname")) {
				// The test guarantees a following element. For example, with args {"-n", "host"},
				// i=0 is less than 1, so "host" is read and i becomes 1.
				if (i < (args.length - 1)) {
					correlator_hostname = args[++i];
				} else {
					System.err.println("Missing value after -n | --hostname argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("-p") || option.equalsIgnoreCase("--port")) {
				if (i < (args.length - 1)) {
					try {
						correlator_port = Integer.valueOf(args[++i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value after -p | --port argument");
						printUsage();
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after -p | --port argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--configFile")) {
				if (i < (args.length - 1)) {
					queryConfigFile = args[i + 1];
					i++;
					// The file's existence is checked here, at parse time, so runConfig's
					// FileNotFoundException path is reached only if the file disappears
					// afterwards.
					File configFile = new File(queryConfigFile);
					if (!configFile.exists()) {
						System.err.println("Specified configFile - " + configFile.getAbsolutePath() + " does not exist.");
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after --configFile argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--query")) {
				if (i < (args.length - 1)) {
					queryName = args[i + 1];
					i++;
				} else {
					System.err.println("Missing value after --query argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--backTest")) {
				if (i < (args.length - 1)) {
					i++;
					// Only the exact words true or false are accepted, because
					// Boolean.parseBoolean on its own would quietly turn any other word into
					// false.
					if (!args[i].equalsIgnoreCase("true") && !args[i].equalsIgnoreCase("false")) {
						System.err.println("Invalid argument \"" + args[i] + "\" after " + "--backTest" + " option.  " +
								"Only true or false is allowed.");
						printUsage();
						System.exit(1);
					}
					this.backTest = Boolean.parseBoolean(args[i]);
				} else {
					System.err.println("Missing value after --backTest argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--speed")) {
				if (i < (args.length - 1)) {
					try {
						i++;
						// Any float is accepted, including zero or negative values, which the
						// usage text describes as playing as fast as possible.
						speed = Float.valueOf(args[i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-float value after --speed argument");
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after --speed argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--username")) {
				if (i < (args.length - 1)) {
					username = args[i + 1];
					i++;
				} else {
					System.err.println("Missing value after --username argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--password")) {
				if (i < (args.length - 1)) {
					password = args[i + 1];
					i++;
				} else {
					System.err.println("Missing value after --password argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--returnType")) {
				if (i < (args.length - 1)) {
					try {
						// Enum valueOf needs the exact constant name, such as Native or
						// ResultEvent, unlike the case-insensitive option names; i only advances
						// when the parse succeeds.
						returnType = IQuery.RETURN_TYPE.valueOf(args[i + 1]);
						i++;
					} catch (IllegalArgumentException iae) {
						System.err.println("Unknown returnType value - " + args[i+1]);
						System.err.println("Valid values are either :");
						System.err.println("    " + IQuery.RETURN_TYPE.Native.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.Historical.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.ResultEvent.toString());
						System.err.println("    " + IQuery.RETURN_TYPE.ResultEventHetero.toString());
						// An unknown return type ends with exit code 2 after listing the four
						// accepted names.
						System.exit(2);
					}
				} else {
					System.err.println("Missing value after --returnType argument");
					printUsage();
					System.exit(1);
				}
			} else if (option.equalsIgnoreCase("--requestResponseTimeout")) {
				if (i < (args.length - 1)) {
					try {
						i++;
						reqRespTimeout = Integer.valueOf(args[i]);
					} catch (NumberFormatException e) {
						System.err.println("Non-numeric value after --requestResponseTimeout argument");
						System.exit(1);
					}
				} else {
					System.err.println("Missing value after --requestResponseTimeout argument");
					System.exit(1);
				}
			} else {
				System.err.println("Unknown argument " + option);
				printUsage();
				System.exit(1);
			}
		}
		// The two required options are checked only after every argument has been consumed, so
		// their order on the command line does not matter.
		if (queryConfigFile == null) {
			System.err.println("--configFile < file> argument must be specified");
			printUsage();
			System.exit(1);
		}
		if (queryName == null) {
			System.err.println("--query <queryName> argument must be specified");
			printUsage();
			System.exit(1);
		}

	
	}
	
	/**
	 * Connection events are acted on only after startup has set connected. Before that they fall
	 * through the later branches without effect, because the status thread handles startup.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
        String eventName = evt.getPropertyName();

        // Stop processing if we received a disconnect event
        if (connected && (eventName.equals(IDataService.PROPERTY_CORRELATOR_CONNECTION) || eventName.equals(IDataService.PROPERTY_ADBC_READY))) {
            // The event's new value is a Boolean, where false means the correlator link or the
            // adapter's readiness was lost.
            Boolean disconnected = !(Boolean) evt.getNewValue();
            if (disconnected) {
            	System.err.println("Disconnected from correlator/ADBC Adapter.  Program end.");
				queryDone = true;
            	System.exit(2);
            } 
        } else if (eventName.equals(IQuery.PROPERTY_QUERY_STATUS_CHANGED)) {
        	QueryStatus queryStatus = (QueryStatus) evt.getNewValue();
        	System.out.println("Query Status:");
        	System.out.println("    Number of events received : " + queryStatus.getEventCount());
        	System.out.println("    Last event : " + queryStatus.getLastEvent());
        	// The time in milliseconds arrives as a double and is truncated to a long. It is then
        	// formatted with SimpleDateFormat's default pattern for the local locale and time
        	// zone.
        	Long lastTimeMilli = Double.valueOf(queryStatus.getLastEventTimeMilli()).longValue();
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(lastTimeMilli);
        	SimpleDateFormat simpleDateFormat = new SimpleDateFormat();        	
        	System.out.println("    Last event time : " + simpleDateFormat.format(cal.getTime()));
        } else if (eventName.equals(IQuery.PROPERTY_QUERY_DONE)) {
        	QueryDone queryDoneEvent = (QueryDone) evt.getNewValue();
        	System.out.println("Query Done:");
        	String errorMsg = queryDoneEvent.getErrorMessage();
        	// An empty error message means success, in which case the total event count is printed
        	// instead.
        	if (!errorMsg.equals("")) {
        		System.out.println("    With error : " + errorMsg);
        	} else {
        		System.out.println("    Total events :" + queryDoneEvent.getTotalEventCount());
        	}
        	closeDatabase();
        }
    }
	
	
	/**
	 * theQuery must be non-null here because its service and database ids are read before the
	 * guard below. The shutdown hook checks this, and completion events come from the query
	 * itself.
	 */
	private void closeDatabase() {
		
		CloseDatabase closeDatabase = new CloseDatabase(this.dataService, this.theQuery.getServiceId(), this.theQuery.getDatabaseId(), new HashMap<String, Object>());
		try {
			if ((this.dataService != null) && (this.theQuery != null) && !this.dataService.isDestroyed()) {					
				System.out.println("Closing database - " + this.theQuery.getDatabaseId());
				closeDatabase.close(true);
				// Listeners are removed before destroy, so no further events reach this object
				// while the service shuts down.
				this.dataService.removeListener(this);
				this.theQuery.removeQueryListener(IQuery.PROPERTY_QUERY_STATUS_CHANGED, this);
				this.theQuery.removeQueryListener(IQuery.PROPERTY_QUERY_DONE, this);
				// Setting this before destroy lets the monitor thread stop on its own instead of
				// reporting the coming disconnect.
				this.queryDone = true;
				// Once destroyed, isDestroyed is true, so the shutdown hook skips a second close.
				this.dataService.destroy();
				this.dataService.getEventService().close();
			}
		} catch (ADBCServiceException e) {
			// Only ADBCServiceException is caught; the message is printed and the method returns,
			// leaving any remaining steps undone.
			System.err.println("closeDatabase() - exception while closing database. " + e.getMessage());
		}
	}
}
