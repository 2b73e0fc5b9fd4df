/*
 * A command-line tool that connects to a remote component's management interface, runs the actions
 * that the arguments select, prints each result, and then disconnects. Each instance method gets
 * the management object from the base class through getManagement() and forwards a single call to
 * it. The static fields hold the parsed options and are shared by parseCommandLine and main. main
 * must call parseCommandLine first, because that call fills the flags. main then opens the output
 * streams, connects (retrying if a wait was asked for), runs the selected actions in a fixed order
 * and disconnects at the end. A failed action is printed, and the actions after it still run.
 */
package com.raldemex.net.beans;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.beans.interfaces.GenericComponentManagementOperationsInterface;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/*
 * GenericComponentManagementBean - provides access to core management interface
 */
public class GenericComponentManagementBean extends AbstractGenericComponentManagementBean
	implements GenericComponentManagementOperationsInterface 
{
	// the name of this program
	protected static final String PROGNAME = "GenericComponentManagementBean";

	// the name of our product
	protected static final String PRODUCTNAME = "Raldemex";

	// whether or not we should do charset conversion
	protected static boolean convert = true;

	// whether or not we should output to a file
	protected static boolean tofile = false;

	// name of the file to which we should output, if tofile is true
	protected static String fileoutName = "";

	// whether or not we should deep ping
	protected static boolean doDeepPing = false;
	/**
	 * Set by -s. The shutdown request is the last action main runs, so every query in the same run
	 * still reaches a live component.
	 */
	protected static boolean doShutdown = false;
	protected static String shutdownReason = null;
	protected static boolean doSetLogLevel = false;
	/**
	 * Holds the level parsed from the -l value. A name that matches no entry in the level-name
	 * table leaves LOGLEVEL_UNKNOWN, and that value is still sent.
	 */
	protected static GenericComponentManagement.GenericComponentLogLevel logLevel = 
		GenericComponentManagement.GenericComponentLogLevel.LOGLEVEL_UNKNOWN;
	protected static boolean doDoRequest = false;
	protected static String requestType = null;
	/**
	 * Every argument that follows the -r request type lands here, in order, and is passed to
	 * doRequest as an array.
	 */
	protected static List<String> requestArgs = new ArrayList<String>();
	protected static boolean doGetInfo = false;
	/**
	 * Categories named by -I. An empty list means every category, and main fills it from the
	 * component's own "categories" info before querying.
	 */
	protected static List<String> categories = new ArrayList<String>();
	/**
	 * When true, a failed connection attempt is retried instead of thrown. The bounded wait sets
	 * it back to false once its deadline passes.
	 */
	protected static boolean waitForUp = false;
	/**
	 * Zero together with waitForUp means wait with no time limit. A positive value from -W sets
	 * the deadline in seconds.
	 */
	protected static int waitForSeconds = 0;
	/**
	 * Each of these flags selects one query in main. The -a option sets all of them together with
	 * doGetConnections.
	 */
	protected static boolean doGetName = false;
	protected static boolean doGetType = false;
	protected static boolean doGetUptime = false;
	protected static boolean doGetVMemory = false;
	protected static boolean doGetPMemory = false;
	protected static boolean doGetPhysicalId = false;
	protected static boolean doGetLogicalId = false;
	protected static boolean doGetLogLevel = false;
	protected static boolean doGetComponentVersion = false;
	protected static boolean doGetProductVersion = false;
	protected static boolean doGetBuildNumber = false;
	protected static boolean doGetBuildPlatform = false;
	protected static boolean doGetPID = false;
	protected static boolean doGetHostname = false;
	protected static boolean doGetUsername = false;
	protected static boolean doGetCurrentDirectory = false;
	protected static boolean doGetPort = false;
	protected static boolean doGetConnections = false;
	/**
	 * Becomes true once any action option is parsed. If it is still false after parsing, the
	 * program prints usage and exits with -1, so connection and output options alone never reach
	 * the connect step.
	 */
	protected static boolean optionsOK = false;

	/**
	 * Targets and reasons from -xr and -xs. main disconnects a receiver or sender only when both
	 * its id and its reason are non-null.
	 */
	protected static ComponentIDTuple disconnectRxId = null;
	protected static ComponentIDTuple disconnectSxId = null;
	protected static String disconnectRxReason = null;
	protected static String disconnectSxReason = null;
	
	/**
	 * Builds a bean through the base class's no-argument constructor. main itself uses only the
	 * three-argument form.
	 */
	public GenericComponentManagementBean()
	{
		super();
	}

	/**
	 * Passes host, port and process name to the base class. main treats a
	 * GenericComponentManagementException thrown here as a failed connection attempt and may retry
	 * it.
	 */
	public GenericComponentManagementBean(String socket_hostname, int socket_port, String processName)
		throws GenericComponentManagementException
	{
		super(socket_hostname, socket_port, processName);
	}

	/**
	 * Only logs a debug line, because this subclass holds no resources of its own to release.
	 */
	protected void shutdownHookDelegate()
	{
		logger.debug("GenericComponentManagementBean.shutdownHookDelegate() - No cleanup required.");
	}
	
	/**************************
	* Inherited methods       *
	**************************/
	public boolean isGenericComponentManagementAvailable()
	{
		// Availability is the base class's connection state, so no remote call is made.
		return isBeanConnected();
	}

	/**
	 * Each forwarding method follows one pattern: log at debug, take the management object from
	 * getManagement(), and forward the call. Exceptions from the remote side propagate to the
	 * caller, and main catches them per action.
	 */
	public boolean deepPing()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.deepPing()");
		GenericComponentManagement management = getManagement();
		return management.deepPing();
	}

	public long getPID()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getPID()");
		GenericComponentManagement management = getManagement();
		return management.getPID();
	}

	public void shutdown(String why)
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.shutdown()");
		GenericComponentManagement management = getManagement();
		management.shutdown(why);
	}

	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why)
			throws
			com.raldemex.net.interfaces.GenericComponentManagementException
	{
		// Unlike the other forwarders this one logs nothing. main ignores its boolean result.
		GenericComponentManagement management = getManagement();
		return management.disconnectReceiverByComponentId(id, why);
	}

	public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why)
			throws
			com.raldemex.net.interfaces.GenericComponentManagementException
	{
		GenericComponentManagement management = getManagement();
		return management.disconnectSenderByComponentId(id, why);
	}

	public String getName()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getName()");
		GenericComponentManagement management = getManagement();
		return management.getName();
	}

	public String getType()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getType()");
		GenericComponentManagement management = getManagement();
		return management.getType();
	}
	
	public int getUptime()
		throws GenericComponentManagementException
	{
		// The usage text reports this value in milliseconds.
		logger.debug("GenericComponentManagementBean.getUptime()");
		GenericComponentManagement management = getManagement();
		return management.getUptime();
	}
	public float getVMemory()
		throws GenericComponentManagementException
	{
		// The usage text reports this value and the physical-memory one in megabytes.
		logger.debug("GenericComponentManagementBean.getVMemory()");
		GenericComponentManagement management = getManagement();
		return management.getVMemory();
	}
	public float getPMemory()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getPMemory()");
		GenericComponentManagement management = getManagement();
		return management.getPMemory();
	}
	
	public long getPhysicalId()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getPhysicalId()");
		GenericComponentManagement management = getManagement();
		return management.getPhysicalId();

	}
	public long getLogicalId()
        throws GenericComponentManagementException
    {
        logger.debug("GenericComponentManagementBean.getLogicalId()");
        GenericComponentManagement management = getManagement();
        return management.getLogicalId();

    }

	public GenericComponentManagement.GenericComponentLogLevel getLogLevel()
		throws GenericComponentManagementException
	{
		// main turns the returned enum into a name with logLevelToString before printing it.
		logger.debug("GenericComponentManagementBean.getLogLevel()");
		GenericComponentManagement management = getManagement();
		return management.getLogLevel();
	}

	public void setLogLevel(GenericComponentManagement.GenericComponentLogLevel logLevel)
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.setLogLevel()");
		GenericComponentManagement management = getManagement();
		management.setLogLevel(logLevel);
	}

	public String getComponentVersion()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getComponentVersion()");
		GenericComponentManagement management = getManagement();
		return management.getComponentVersion();
	}
	
	public String getProductVersion()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getComponentVersion()");
		GenericComponentManagement management = getManagement();
		return management.getComponentVersion();
	}
	
	public String getBuildNumber()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getBuildNumber()");
		GenericComponentManagement management = getManagement();
		return management.getBuildNumber();
	}
	
	public String getBuildPlatform()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getBuildPlatform()");
		GenericComponentManagement management = getManagement();
		return management.getBuildPlatform();

	}
	
	public String getHostname()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getHostname()");
		GenericComponentManagement management = getManagement();
		return management.getHostname();
	}
	
	public String getUsername()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getUsername()");
		GenericComponentManagement management = getManagement();
		return management.getUsername();
	}
	
	public String getCurrentDirectory()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getCurrentDirectory()");
		GenericComponentManagement management = getManagement();
		return management.getCurrentDirectory();
	}
	
	public int getRemotePort()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getRemotePort()");
		GenericComponentManagement management = getManagement();
		return management.getRemotePort();
	}
	
	/**
	 * Passes the request type and arguments through unchanged. main builds the array from
	 * requestArgs and passes an empty array when -r had nothing after the type.
	 */
	public String doRequest(String type, String [] args)
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.doRequest()");
		GenericComponentManagement management = getManagement();
		return management.doRequest(type, args);
	}
	
	/**
	 * main also calls this with the category "categories" and reads each tuple value of the result
	 * as the name of another category.
	 */
	public GenericComponentManagement.GenericComponentInfo getInfo(String category)
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getInfo()");
		GenericComponentManagement management = getManagement();
		return management.getInfo(category);
	}
	
	/**
	 * The returned set is split into senders and receivers, and main prints them in that order.
	 */
	public GenericComponentManagement.GenericComponentConnectionSet getConnections()
		throws GenericComponentManagementException
	{
		logger.debug("GenericComponentManagementBean.getConnections()");
		GenericComponentManagement management = getManagement();
		return management.getConnections();
	}

	// utility methods for converting between string log levels and enums
	private static GenericComponentManagement.GenericComponentLogLevel stringToLogLevel(String stringLevel)
	{
		// Relies on the name table and the enum's values() being index-aligned. For example, if a
		// name sits at index 2, the match returns values()[2]. The match is exact and
		// case-sensitive, and a null or unmatched name falls through to LOGLEVEL_UNKNOWN.
		for (int i = 0; i < GenericComponentManagement.GenericComponentLogLevelNames.length; i++)
		{
			if (GenericComponentManagement.GenericComponentLogLevelNames[i].equals(stringLevel))
				return GenericComponentManagement.GenericComponentLogLevel.values()[i];
		}
		return GenericComponentManagement.GenericComponentLogLevel.LOGLEVEL_UNKNOWN;
	}
	
	private static String logLevelToString(GenericComponentManagement.GenericComponentLogLevel level)
	{
		// Reverse of stringToLogLevel and bound to the same alignment: the enum's ordinal is used
		// directly as the index into the name table.
		return GenericComponentManagement.GenericComponentLogLevelNames[level.ordinal()];
	}
	
	/**
	 * Makes one left-to-right pass over the arguments, and each recognized option sets static
	 * state. An option that takes a value matches only when another argument follows it; otherwise
	 * the option falls through to the unrecognized branch. A repeated host or port option
	 * overrides the earlier one.
	 */
	private static void parseCommandLine(String [] args)
	{
		int i = 0;
		String arg;
		// With no arguments at all, the usage text is printed and the process exits with status 0,
		// not with an error status.
		if (args.length == 0)
		{
			printUsage();
			System.err.println("No command line arguments were provided.");
			System.exit(0);
		}
		while (i < args.length)
		{
			// Post-increment leaves i on the argument after the option, so an option that takes a
			// value reads it with args[i++] and the loop skips past it.
			arg = args[i++];
			if (arg.equals("-V") || arg.equals("--version"))
			{
				System.out.println("Raldemex " + PROGNAME + " version 10.5.4.1.386484");
				System.exit(0);
			}
			else if (arg.equals("-v") || arg.equals("--verbose"))
			{
				s_verbose = true;
			}
			else if (arg.equals("-u") || arg.equals("--utf8"))
			{
				convert = false;
			}
			else if ((arg.equals("-o") || arg.equals("--output")) && i < args.length)
			{
				fileoutName = args[i++];
				tofile = true;
			}
			else if (arg.equals("-h") || arg.equals("--help"))
			{
				printUsage();
				System.exit(0);
			}
			else if ((arg.equals("-n") || arg.equals("--hostname") || arg.equals("--host")) && 
					i < args.length)
			{
				s_host = args[i++];
			}
			else if ((arg.equals("-p")  || arg.equals("--port")) && i < args.length)
			{
				s_port = Integer.parseInt(args[i++]);
				// Accepts 1 through 65535. For example, 0 or 65536 prints the message and exits
				// with -1.
				if (!(s_port >= 1 && s_port <= 65535))
				{
					System.err.println("Must specify port number such that 0 < port < 65536");
					System.exit(-1);
				}
			}
			else if ((arg.equals("-p") || arg.equals("--port")) && i < args.length)
			{
				s_port = Integer.parseInt(args[i++]);
				if (!(s_port >= 1 && s_port <= 65535))
				{
					System.err.println("Must specify port number such that 0 < port < 65536");
					System.exit(-1);
				}
			}
			else if (arg.equals("-w") || arg.equals("--wait"))
			{
				// Waits for the component with no time limit. waitForSeconds stays 0, and that
				// selects the 50 ms polling path in main.
				waitForUp = true;
				optionsOK = true;
			}
			else if ((arg.equals("-W") || arg.equals("--waitFor")) && i < args.length)
			{
				waitForSeconds = Integer.parseInt(args[i++]);
				// Zero or a negative number exits with -1. For example, -W 5 stores 5 and also
				// turns on waitForUp, so the bounded retry loop in main is used.
				if (waitForSeconds < 1)
				{
					System.err.println("Number of seconds to wait must be an integer > 0");
					System.exit(-1);
				}
			    waitForUp = true;
				optionsOK = true;
			}
			else if (arg.equals("-N") || arg.equals("--getname"))
			{
				doGetName = true;
				optionsOK = true;
			}
						
			else if (arg.equals("-T") || arg.equals("--gettype"))
			{
				doGetType = true;
				optionsOK = true;
			}
			else if (arg.equals("-M") || arg.equals("--getuptime"))
			{
				doGetUptime = true;
				optionsOK = true;
			}
			else if (arg.equals("-Vm") || arg.equals("--getvmemory"))
			{

				doGetVMemory = true;
				optionsOK = true;
			}
			else if (arg.equals("-Pm") || arg.equals("--getpmemory"))
			{
				doGetPMemory = true;
				optionsOK = true;
			}	
			else if (arg.equals("-Y") || arg.equals("--getphysical"))
			{
				doGetPhysicalId = true;
				optionsOK = true;
			}
			else if (arg.equals("-L") || arg.equals("--getlogical"))
			{
				doGetLogicalId = true;
				optionsOK = true;
			}
			else if (arg.equals("-O") || arg.equals("--getloglevel"))
			{
				doGetLogLevel = true;
				optionsOK = true;
			}
			else if (arg.equals("-C") || arg.equals("--getversion"))
			{
				doGetComponentVersion = true;
				optionsOK = true;
			}
			else if (arg.equals("-R") || arg.equals("--getproduct"))
			{
				doGetProductVersion = true;
				optionsOK = true;
			}
			else if (arg.equals("-B") || arg.equals("--getbuild"))
			{
				doGetBuildNumber = true;
				optionsOK = true;
			}
			else if (arg.equals("-F") || arg.equals("--getplatform"))
			{
				doGetBuildPlatform = true;
				optionsOK = true;
			}
			else if (arg.equals("-P") || arg.equals("--getpid"))
			{
				doGetPID = true;
				optionsOK = true;
			}
			else if (arg.equals("-H") || arg.equals("--gethostname"))
			{
				doGetHostname = true;
				optionsOK = true;
			}
			else if (arg.equals("-U") || arg.equals("--getusername"))
			{
				doGetUsername = true;
				optionsOK = true;
			}
			else if (arg.equals("-D") || arg.equals("--getdirectory"))
			{
				doGetCurrentDirectory = true;
				optionsOK = true;
			}
			else if (arg.equals("-E") || arg.equals("--getport"))
			{
				doGetPort = true;
				optionsOK = true;
			}
			else if (arg.equals("-c") || arg.equals("--getconnections"))
			{
				doGetConnections = true;
				optionsOK = true;
			}
			else if (arg.equals("-xs") || arg.equals("--disconnectsender"))
			{
				//need to have the comp specified and the reason string
				String idstr = args[i++];
				// Reads two more arguments, the id and then the reason, so the id has to come
				// right after the option.
				disconnectSxReason = args[i++];
				// For example, "12/34" splits into two parts and gives ComponentIDTuple(12, 34).
				// "12" or "12/" yields one part and clears optionsOK, which later stops the run at
				// the usage check unless a later action option sets it again.
				String[] ids = idstr.split("/");
				if(ids.length != 2)
					optionsOK = false;
				else{
					disconnectSxId = new ComponentIDTuple(Long.valueOf(ids[0]), Long.valueOf(ids[1]));
					optionsOK = true;
				}
			}
			else if (arg.equals("-xr") || arg.equals("--disconnectreceiver"))
			{
				//need to have the comp specified and the reason string
				String idstr = args[i++];
				// Same layout as the sender case: the id is split on "/" into physical and logical
				// parts, and the reason is the next argument.
				disconnectRxReason = args[i++];
				String[] ids = idstr.split("/");
				if(ids.length != 2)
					optionsOK = false;
				else{
					disconnectRxId = new ComponentIDTuple(Long.valueOf(ids[0]), Long.valueOf(ids[1]));
					optionsOK = true;
				}
			}
			else if (arg.equals("-a") || arg.equals("--getall"))
			{
				// Sets every single-value query plus connections. It does not select info, deep
				// ping, setting the log level, requests, disconnects or shutdown.
				doGetPID = true;
				doGetName = true;
				doGetType = true;
				doGetUptime = true;
				doGetVMemory = true;
				doGetPMemory = true;
				doGetPhysicalId = true;
				doGetLogicalId = true;
				doGetLogLevel = true;
				doGetComponentVersion = true;
				doGetProductVersion = true;
				doGetBuildNumber = true;
				doGetBuildPlatform = true;
				doGetHostname = true;
				doGetUsername = true;
				doGetCurrentDirectory = true;
				doGetPort = true;
				doGetConnections = true;
				optionsOK = true;
			}	
			else if ((arg.equals("-I") || arg.equals("--getinfo")) && i < args.length)
			{
				doGetInfo = true;
				optionsOK = true;
				// -I can be repeated, and each use appends one category. An empty value clears
				// everything collected so far. For example, -I a -I "" -I b ends with [b], while
				// -I a -I "" ends empty, which means all categories.
				String category = args[i++];
				// an empty category stands for all categories
				if (category.length() == 0)
				{
					categories.clear();
				}
				else
				{
					categories.add(category);
				}
			}
			else if (arg.equals("-d") || arg.equals("--deepping"))
			{
				doDeepPing = true;
				optionsOK = true;
			}
			else if ((arg.equals("-l") || arg.equals("--setloglevel")) && i < args.length)
			{
				doSetLogLevel = true;
				optionsOK = true;
				// The level is converted when parsed, so an unknown name becomes LOGLEVEL_UNKNOWN
				// and no error is reported here.
				logLevel = stringToLogLevel(args[i++]);
			}
			else if ((arg.equals(("-r")) || arg.equals("--dorequest")) && i < args.length)
			{
				doDoRequest = true;
				optionsOK = true;
				requestType = args[i++];
				// Consumes every remaining argument as request arguments, so -r has to be the last
				// option. For example, -r stats x -v gives the type "stats" and the arguments [x,
				// -v], and -v is never parsed as an option.
				while (i < args.length) {
					requestArgs.add(args[i++]);
				}
				
			}
			else if ((arg.equals("-s") || arg.equals("--shutdown")) && i < args.length)
			{
				doShutdown = true;
				optionsOK = true;
				// The reason is required, because -s with nothing after it falls through to the
				// unrecognized branch.
				shutdownReason = args[i++];
			}
			else
			{
				// Also reached by any option that takes a value but appears last, since its
				// guarded branch did not match.
				System.err.println("Unrecognized argument: " + arg);
				printUsage();
				System.exit(-1);
			}
		}

		// Reached only when no action option was given, for example when the run has only -n and
		// -p.
		if (!optionsOK)
		{
			printUsage();
			System.exit(-1);
		}
		// Tags the process name used for the connection with its target. For example, host "alpha"
		// and port 9000 append " h:alpha p:9000".
		s_processName += " h:" + s_host + " p:" + s_port;
    }
	
	private static void printUsage()
	{
		// All usage text goes to standard error, so redirecting standard output leaves it on the
		// console.
		System.err.println("");
		System.err.println("Raldemex " + PROGNAME + " version 10.5.4.1.386484");
		System.err.println("Copyright (c) 2013-2020 Example Vendor, Sampletown, Examplia and/or Example Vendor US \nInc., Othertown, USA, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor.");
		System.err.println();
		System.err.println("Usage: java com.raldemex.net.beans." + PROGNAME + " [ options ]");
		System.err.println("");
		System.err.println("Where options include:");
		System.err.println(" -V | --version             Print program version info");
		System.err.println(" -h | --help                Display this message");
		System.err.println(" -v | --verbose             Be more verbose");
		System.err.println(" -u | --utf8                Write output in UTF8");
		System.err.println(" -o | --output <filename>   Write output to file <filename>");
		System.err.println(" -n | --hostname <host>     Connect to a component on <host>");
		System.err.println(" -p | --port <port>         Component is listening on <port>");
		System.err.println(" -w | --wait                Wait forever for component to start");
		System.err.println(" -W | --waitFor <num>       Wait <num> seconds for component to start");       
		System.err.println(" -N | --getname             Get the name of the component");
		System.err.println(" -T | --gettype             Get the type of the component");
		System.err.println(" -Vm| --getvmemory          Get the virtual memory usage of the component (MB)");
		System.err.println(" -Pm| --getpmemory          Get the physical memory usage of the component (MB)");
		System.err.println(" -M | --getuptime           Get the uptime of the component (ms)");
		System.err.println(" -Y | --getphysical         Get the physical ID of the component");
		System.err.println(" -L | --getlogical          Get the logical ID of the component");
		System.err.println(" -O | --getloglevel         Get the log level of the component");
		System.err.println(" -C | --getversion          Get the version of the component");
		System.err.println(" -R | --getproduct          Get the product version of the component");
		System.err.println(" -B | --getbuild            Get the build number of the component");
		System.err.println(" -F | --getplatform         Get the build platform of the component");
		System.err.println(" -P | --getpid              Get the process ID of the component");
		System.err.println(" -H | --gethostname         Get the hostname of the component");
		System.err.println(" -U | --getusername         Get the username of the component");
		System.err.println(" -D | --getdirectory        Get the working directory of the component");
		System.err.println(" -E | --getport             Get the port of the component");
		System.err.println(" -a | --getall              Get all of the above values");
		System.err.println(" -I | --getinfo <category>  Get component-specific info for <category>");
		System.err.println("                            Use empty string to get all available categories");	
		System.err.println("                            Multiple -I options may be specified");
		System.err.println(" -c | --getconnections      Get connections");
		System.err.println(" -d | --deepping            Deep-ping the component");
		System.err.println(" -l | --setloglevel <level> Set logging verbosity to <level>. Available levels");
		System.err.println("                            are TRACE, DEBUG, INFO, WARN, ERROR, FATAL, CRIT and OFF");
		System.err.println(" -r | --dorequest <req>     Send component-specific request <req>");
		System.err.println(" -s | --shutdown <why>      Shutdown the component with reason <why>");
		System.err.println(" -xs| --disconnectsender<id> <reason> Disconnect sender with component id <id>");
		System.err.println("                            <id> is in the form of  'physicalId/logicalId'");
		System.err.println(" -xr| --disconnectreceiver <id> <reason> Disconnect receiver with component id <id>");
		System.err.println("                            <id> is in the form of  'physicalId/logicalId'");
		System.err.println("");
	}



	// main entry point
	public static void main(String [] args)
	{
		// Stays null until a connection succeeds. The final disconnect checks it so that a run
		// that never connected skips disconnecting.
		GenericComponentManagementBean managementBean = null;
		boolean connected = false;

		parseCommandLine(args);

		// Output uses the platform default charset unless -u asked for UTF-8.
		String charsetCode = Charset.defaultCharset().name();
		if (convert == false) // -u
			charsetCode = "UTF-8";
		
		PrintStream out = null;
		PrintStream err = null;

		try
		{
			// In file mode the error stream is the same object as the output stream, so results
			// and failures are interleaved in one file.
			if (tofile)
			{
				// set the output file
				out = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileoutName)), true, charsetCode);
				err = out;
				
				// The byte order mark is written only to UTF-8 files. Console output in UTF-8 gets
				// none.
				if (convert == false)
				{
					// writing UTF-8, so mark the file with a BOM
					out.print('\uFEFF');
				}
			}
			else
			{
				// Wraps the console streams with autoflush in the chosen charset, so each println
				// appears at once.
				out = new PrintStream(System.out, true, charsetCode);
				err = new PrintStream(System.err, true, charsetCode);
			}
		} catch (Exception e) {
			// Opening the file or using the charset failed, so output falls back to the plain
			// console streams in the default charset. A path that cannot be opened therefore sends
			// everything to the console instead.
			out = new PrintStream(System.out, true);
			err = new PrintStream(System.err, true);
		}

		try
		{
			if (s_verbose)
			{
				if (waitForSeconds > 0)
					out.println("Waiting " + waitForSeconds + "s for remote component to start...");
				else if (waitForUp)
					out.println("Waiting for remote component to start...");
				else
					out.println("Connecting to remote component...");
			}

			// The deadline is computed once, before the first attempt. For example, -W 3 starting
			// at time t gives t + 3000 ms. When there is no bounded wait, the deadline is never
			// checked.
			long waitUntil = System.currentTimeMillis() + (1000L * waitForSeconds);

			// need to wait some amount of time for the remote engine to start up
			while (!connected)
			{
				try
				{
					// Each attempt builds a fresh bean. The flag is set only after construction
					// and setVerbose both succeed.
					managementBean = new GenericComponentManagementBean(s_host, s_port, s_processName);
					managementBean.setVerbose(s_verbose);
					
					connected = true;
				}
				catch (GenericComponentManagementException ex)
				{
					// Without a wait, the first failure leaves the loop and goes to the outer
					// handler, which prints it and its root cause.
					if (!waitForUp)
						throw ex;

					// Bounded wait: sleep one second, then clear waitForUp once the deadline has
					// passed, so the next failure is rethrown. With -W 3 that is about four
					// attempts, because the third sleep reaches the deadline and one more try
					// follows.
					if (waitForSeconds > 0)
					{
						// otherwise, wait a second and try again until we exceed the
						// maximum wait time or just wait for a successful connection
						Thread.sleep(1000);
						if (System.currentTimeMillis() >= waitUntil)
							waitForUp = false;
					}
					else
					{
						try
						{
							// Unlimited wait polls every 50 ms and ignores interrupts, so only a
							// successful connection ends the loop.
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							// ignore 
						}
					}
				}
			}

			// The loop exits only after a successful construction, so this throw marks a state
			// that should not occur. The outer catch logs it.
			if (managementBean == null)
				throw new RuntimeException("Management bean was unexpectedly unassigned");

			if (s_verbose)
				out.println("Connected to remote component");

			// The actions run in a fixed order no matter how the options were ordered: deep ping,
			// set log level, the single queries, connections, info, disconnects, request and
			// shutdown. Each action has its own try, so one failure is printed to err and the rest
			// still run.
			if (doDeepPing)
			{
				if (s_verbose)
					out.println("Performing deep ping...");
				try
				{
					boolean result = managementBean.deepPing();
					if (result)
						out.println("Deep ping:         SUCCEEDED");
					else
						out.println("Deep ping:         FAILED");
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Deep ping: " + ex.getMessage());
				}
			}
			
			// Runs before the log-level query, so -l together with -O reads the level after this
			// set request has been sent.
			if (doSetLogLevel)
			{
				if (s_verbose)
					out.println("Setting log level to " + logLevelToString(logLevel) + "...");
			
				try
				{
					managementBean.setLogLevel(logLevel);
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Set log level: " + ex.getMessage());
				}
			}
			
			if (doGetName)
			{
				if (s_verbose)
					out.println("Getting component name...");
				try
				{
					out.println("Component name:    " + managementBean.getName());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component name: " + ex.getMessage());
				}
			}
			
			if (doGetType)
			{
				if (s_verbose)
					out.println("Getting component type...");
				try
				{
					out.println("Component type:    " + managementBean.getType());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component type: " + ex.getMessage());
				}
			}
			if (doGetUptime)
			{
				if (s_verbose)
					out.println("Getting component uptime...");
				try
				{
					out.println("Component uptime:    " + managementBean.getUptime());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component uptime: " + ex.getMessage());
				}
			}
			
			if (doGetVMemory)
			{
				if (s_verbose)
					out.println("Getting component virtual memory usage...");
				try
				{
					out.println("Component virtual memory:    " + managementBean.getVMemory());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component virtual memory: " + ex.getMessage());
				}
			}
			

			if (doGetPMemory)
			{
				if (s_verbose)
					out.println("Getting component physical memory usage...");
				try
				{
					out.println("Component physical memory:    " + managementBean.getPMemory());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component physical memory: " + ex.getMessage());
				}
			}																
			if (doGetPhysicalId)
			{
				if (s_verbose)
					out.println("Getting physical ID...");
				try
				{
					out.println("Physical ID:       " + managementBean.getPhysicalId());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get physical ID: " + ex.getMessage());
				}
			}


			if (doGetLogicalId)
			{
				if (s_verbose)
					out.println("Getting logical ID...");
				try
				{
					out.println("Logical ID:        " + managementBean.getLogicalId());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get logical ID: " + ex.getMessage());
				}
			}
			if (doGetLogLevel)
			{
				if (s_verbose)
					out.println("Getting log level...");
				try
				{
					out.println("Log level:         " + logLevelToString(managementBean.getLogLevel()));
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get log level: " + ex.getMessage());
				}
			}
			if (doGetComponentVersion)
			{
				if (s_verbose)
					out.println("Getting component version...");
				try
				{
					out.println("Component version: " + managementBean.getComponentVersion());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get component version: " + ex.getMessage());
				}
			}
			if (doGetProductVersion)
			{
				if (s_verbose)
					out.println("Getting product version...");
				try
				{
					out.println("Product version:   " + managementBean.getProductVersion());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get product version: " + ex.getMessage());
				}
			}
			if (doGetBuildNumber)
			{
				if (s_verbose)
					out.println("Getting build number...");
				try
				{
					out.println("Build number:      " + managementBean.getBuildNumber());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get build number: " + ex.getMessage());
				}
			}
			if (doGetBuildPlatform)
			{
				if (s_verbose)
					out.println("Getting build platform...");
				try
				{
					out.println("Build platform:    " + managementBean.getBuildPlatform());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get build platform: " + ex.getMessage());
				}
			}
			if (doGetPID)
			{
				if (s_verbose)
					out.println("Getting process ID...");
				try
				{
					out.println("Process ID:        " + managementBean.getPID());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get process ID: " + ex.getMessage());
				}
			}
			if (doGetHostname)
			{
				if (s_verbose)
					out.println("Getting hostname...");
				try
				{
					out.println("Hostname:          " + managementBean.getHostname());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get hostname: " + ex.getMessage());
				}
			}
			if (doGetUsername)
			{
				if (s_verbose)
					out.println("Getting username...");
				try
				{
					out.println("Username:          " + managementBean.getUsername());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get username: " + ex.getMessage());
				}
			}
			if (doGetCurrentDirectory)
			{
				if (s_verbose)
					out.println("Getting working directory...");
				try
				{
					out.println("Working directory: " + managementBean.getCurrentDirectory());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get working directory: " + ex.getMessage());
				}
			}
			if (doGetPort)
			{
				if (s_verbose)
					out.println("Getting remote port...");
				try
				{
					out.println("Remote port:       " + managementBean.getRemotePort());
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get remote port: " + ex.getMessage());
				}
			}
			if (doGetConnections)
			{
				if (s_verbose)
					out.println("Getting connections...");
				try
				{
					// Senders are printed first, each followed by two blank lines. Receivers come
					// next, and each also lists its channels and its slow-consumer status.
					GenericComponentManagement.GenericComponentConnectionSet set = managementBean.getConnections();
					out.println("Connections:");

					List<GenericComponentManagement.GenericComponentSender> senders = set.getSenders();
					for(GenericComponentManagement.GenericComponentSender sender : senders)
					{
						out.println("Sender: "+sender.getName());
						out.println("    from "+sender.getRemoteHost()+":"+sender.getRemotePort());
						out.println("    with ids "+sender.getPhysicalId()+"/"+sender.getLogicalId());
						out.println();
						out.println();
					}

					List<GenericComponentManagement.GenericComponentReceiver> receivers = set.getReceivers();
					for(GenericComponentManagement.GenericComponentReceiver receiver : receivers)
					{
						out.println("Receiver: "+receiver.getName());
						out.println("    from "+receiver.getRemoteHost()+":"+receiver.getRemotePort());
						out.println("    with ids "+receiver.getPhysicalId()+"/"+receiver.getLogicalId());
						List<String> channels = receiver.getChannels();
						// An empty channel list is printed as "(all)". Otherwise the names are
						// quoted and joined, so the channels a and b print as "a", "b".
						if(channels.isEmpty())
						{
							out.println("    listening on (all)");
						}
						else
						{
							StringBuffer s = new StringBuffer();
							for(int i=0; i<channels.size(); i++)
							{
								if(i!=0)  s.append(", ");
								s.append('"');
								s.append(channels.get(i));
								s.append('"');
							}
							out.println("    listening on "+s);
						}
						
						// Prints whether the receiver is currently slow and, separately, whether
						// it disconnects or blocks when slow.
						out.println("    " + (receiver.isSlow()?"Slow":"Not slow") + ". " + (receiver.disconnectIfSlow()?"Will disconnect if slow":"Will block if slow"));
					}
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get connections: " + ex.getMessage());
				}
			}
			if (doGetInfo)
			{
				if (s_verbose)
				{
					out.print("Requesting info for ");
					// Verbose-only summary. For example, [a, b, c] prints "categories a,b,c".
					switch (categories.size())
					{
					case 0:
						out.print("all categories");
						break;
					case 1:
						out.print("category " + categories.get(0));
						break;
					default:
						out.print("categories " + categories.get(0));
						for (int i=1; i<categories.size(); i++)
						{
							out.print("," + categories.get(i));
						}
						break;
					}
					out.println("...");
				}
				try
				{
					// An empty list (the "all categories" case) is filled from the component's
					// own list of categories first.
					if (categories.isEmpty())
					{
						// Expands the "all categories" case. The component's "categories" info is
						// fetched, and each tuple value is added as a category name before the
						// per-category loop.
						for (GenericComponentManagement.GenericComponentInfoTuple t : managementBean.getInfo("categories").getData())
						{
							categories.add(t.getValue());
						}
					}
					for(int i=0; i<categories.size(); i++)
					{
						// Each category's info object is printed through its string form. One
						// failure jumps to the catch and skips the categories that remain.
						out.println(managementBean.getInfo(categories.get(i)));
					}
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Get info: " + ex.getMessage());
				}
			}
			
			// Receiver disconnects run before sender disconnects. The verbose notices go to err
			// rather than out, and the boolean results are not printed.
			if(disconnectRxId != null && disconnectRxReason != null)
			{
				if(s_verbose)
					err.println("Disconnecting receiver "+disconnectRxId);
				try
				{
					managementBean.disconnectReceiverByComponentId(disconnectRxId, disconnectRxReason);
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("disconnect receiver: " + ex.getMessage());
				}
			}
			if(disconnectSxId != null && disconnectSxReason != null)
			{
				if(s_verbose)
					err.println("Disconnecting sender "+disconnectSxId);
				try
				{
					managementBean.disconnectSenderByComponentId(disconnectSxId, disconnectSxReason);
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("disconnect sender: " + ex.getMessage());
				}
			}

			if (doDoRequest)
			{
				if (s_verbose)
				{
					out.println("Sending request " + requestType + " [" + requestArgs + "] ");
				}
				try
				{
					// The response is prefixed with a label only in verbose mode, so in normal
					// mode it is printed on its own.
					if (s_verbose)
						out.println("Response:          " + managementBean.doRequest(requestType, requestArgs.toArray(new String[0])));
					else
						out.println(managementBean.doRequest(requestType,  requestArgs.toArray(new String[0])));
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Send request: " + ex.getMessage());
				}
			}
						
			// Shutdown comes after every other action, so all queries and requests reach the
			// component first.
			if (doShutdown)
			{
				if (s_verbose)
					out.println("Requesting shutdown with reason \"" + shutdownReason + "\"...");

				try
				{
					managementBean.shutdown(shutdownReason);
				}
				catch (GenericComponentManagementException ex)
				{
					err.println("Shutdown: " + ex.getMessage());
				}
			}
		}
		catch (GenericComponentManagementException ex)
		{
			// Reached when connecting fails without a wait or after the wait ends. It prints the
			// exception and, if one is nested, its root cause.
			err.println("Caught exception from remote component:");
			err.println(ex.toString());
			if (ex.hasNestedException())
			{
				err.println("Caused by:");
				err.println(ex.getRootCause().toString());
			}
		}
		catch (Throwable t)
		{
			// Any other failure, such as an interrupted sleep, goes only to the logger and not to
			// the err stream.
			logger.error("Caught unexpected exception: ", t);
		}

		// The disconnect is attempted whenever a bean was built, even after a failed action or an
		// unexpected exception.
		try
		{
			// disconnect before we exit
			if (managementBean != null)
				managementBean.disconnect();
		}
		catch (GenericComponentManagementException ex)
		{
			err.println("Caught exception while disconnecting from remote component:");
			err.println(ex.toString());
			if (ex.hasNestedException())
			{
				err.println("Caused by:");
				err.println(ex.getRootCause().toString());
			}
		}
		catch (Throwable t)
		{
			logger.error("Caught unexpected exception: ", t);
		}
	}


}
