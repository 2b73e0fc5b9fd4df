package com.raldemex.jmon.beans;

import com.raldemex.jmon.internal.ApplicationInfo;
import com.raldemex.jmon.internal.ApplicationVerificationException;
import com.raldemex.jmon.internal.JMon;
import com.raldemex.jmon.internal.JMonApplication;
import com.raldemex.jmon.internal.JMonInternalException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Verifies that a {@link JMonApplication} is correct.
 * The VerifyBean can be used programmatically or it can be
 * invoked from the command line as follows: <br>
 * <br>
 * <tt> java com.raldemex.engine.beans.VerifyBean [ options ] jmonapplication.jar</tt> <br>
 * <br>
 * Where options are the same as {@link #main(String[])}<br>
 */
public class VerifyBean
{
	protected final static String PROGNAME = "VerifyBean";
	protected final static String PRODUCTNAME = "Raldemex";
	protected final static String VERSION = "10.5.4.1.386484";
	protected final static String COPYRIGHT = "Copyright (c) 2013-2020 Example Vendor Ltd, Sampletown, Exampleland and/or Example Vendor USA \nInc., Otherville, ZZ, USA, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor Ltd.";

	private static final boolean DEFAULT_VERBOSE = false;
	/**
	 * "file:" parses as a URL with no path, so the field initialiser below succeeds; it is also
	 * the fallback when a null URL is set.
	 */
	private static final String DEFAULT_APPLICATION_URL = "file:";
	
	public static final String PROPERTY_VERBOSE = "verbose";
	public static final String PROPERTY_APPLICATION_URL = "applicationURL";

	/**
	 * These statics hold only the parsed command-line values; instances use the verbose and
	 * applicationURL fields instead.
	 */
	protected static boolean s_verbose = false;
	protected static String s_filename = null;

	protected final static Logger logger = Logger.getLogger();

	/**
	 * Used to support PropertyChangeListeners.
	 */
	protected transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);
	protected boolean verbose = DEFAULT_VERBOSE;
	/**
	 * new URL can throw MalformedURLException, which is why both constructors declare throws
	 * Exception.
	 */
	protected URL applicationURL = new URL(DEFAULT_APPLICATION_URL);

	public VerifyBean() throws Exception
	{
		super();
	}

	public VerifyBean(URL applicationJarURL) throws Exception
	{
		this();

		setApplicationURL(applicationJarURL);
	}
	
	/**
	 * Reads the content from the given URL.
	 * 
	 * @param url the given URL to get the content from.
	 * @return the byte[] of data read from the URL.
	 */
	private byte[] getContentFromURL(URL url)
	{
		// Any read failure returns an empty array instead of throwing, so verify() goes on to load
		// zero bytes.
		byte[] content = new byte[0];
		if (url != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			byte[] buf = new byte[2048];
			try
			{
				// bis.close() in the finally block also closes the stream returned by openStream,
				// even when a read fails.
				BufferedInputStream bis = new BufferedInputStream(url.openStream());
				int n;
				try
				{
					while ((n = bis.read(buf, 0, buf.length)) != -1)
						baos.write(buf, 0, n);
				}
				finally
				{
					bis.close();
				}
			}
			catch (IOException ioe)
			{
				String msg = "VerifyBean.getContentFromURL() - Unable to read data from URL.";
				logger.warn(msg, ioe);
				return content;
			}
			content = baos.toByteArray();
		}
		return content;
	}

	/**
	 * Verifies the application.
	 * Displays the verification result to the console.
	 * Note that the default is to not print out very much, but if
	 * verbose (true) is set for this class then more info will be printed.
	 *
	 * @throws ApplicationVerificationException if there is a problem with the application info
	 * @throws Exception if there is a problem with the verification procedure.
	 */
	public void verify () throws ApplicationVerificationException, Exception
	{
		if (applicationURL == null)
		{
			String msg = "VerifyBean.verify() - Unable to proceed as application URL is null.";
			logger.warn(msg);
			throw new Exception(msg);
		}

		JMon jmon = new JMon();
		JMonApplication jmonCL = jmon.createApp();
		try
		{
			// The whole resource is read into memory before it is loaded; an unreadable URL gives
			// an empty byte array here.
			jmonCL.loadApp(getContentFromURL(applicationURL));
			if (verbose)
			{
				// notify the user
				System.out.println("JMon verification succeeded.");

				// now use the app info to describe to the user what the application is
				ApplicationInfo info = jmonCL.getApplicationInfo();
				System.out.println("");
				System.out.println("Application name: " + info.getName());
				String[] eventNames = info.getEventNames(); 
				for (int i=0; i < eventNames.length; i++)
				{
					System.out.println("    Event name:   " + eventNames[i]);
				}
				String[] monitorNames = info.getMonitorNames();
				for (int i=0; i < monitorNames.length; i++)
				{
					System.out.println("    Monitor name: " + monitorNames[i]);
				}
			}
		}
		catch (JMonInternalException jmie)
		{
			// notify the user
			String verifyMsg = jmie.getMessage();
			logger.warn("VerifyBean.verify() - Failed verification: " + verifyMsg);
			System.out.println("JMon verification failed: " + verifyMsg);
			throw jmie;
		}
	}

	/**
	 * Create a new <code>URL</code> instance that points to the file.
	 * @param filename the filename to be used.
	 * @return the file as a URL.
	 * @throws Exception if the file cannot be read or the <code>File</code> cannot be converted to a <code>URL</code> instance.
	 */
	static URL makeURL(String filename) throws Exception
	{
		URL url = null;
		File file = new File(filename);
		// Readability is checked first so that a missing or unreadable file gives a clear message
		// before URL conversion is tried.
		if (! file.canRead())
		{
			throw new Exception("ERROR - The JMon Application file cannot be read. Filename: " + filename);
		}
		try
		{
			// File.toURL is deprecated because it does not escape illegal URL characters such as
			// spaces.
			url = file.toURL();
		}
		catch (Exception e)
		{
			throw new Exception("ERROR - The JMon Application file name supplied could not be " + "converted to a URL. Filename: " + filename);
		}
		return url;
	}

	/**
	 * Returns the URL of the application to be verified.
	 * @return the URL of the application to be verified.
	 */
	public URL getApplicationURL()
	{
		return applicationURL;
	}

	/**
	 * Sets the URL of the application to be verified
	 * @param newApplicationURLValue the new value for the applicationURL property
	 */
	public void setApplicationURL(URL newApplicationURLValue)
	{
		if (newApplicationURLValue == null)
		{
			// A null argument is replaced by the default URL rather than clearing the property.
			logger.info("VerifyBean.setApplicationURL() - new value for applicationURL property " + "is null.  Using \"" + DEFAULT_APPLICATION_URL + "\" instead.");
			try
			{
				newApplicationURLValue = new URL(DEFAULT_APPLICATION_URL);
			}
			catch(MalformedURLException mue)
			{
				// we are not really expecting to ever get here...
				logger.warn("VerifyBean.setApplicationURL() - failed to change value of " + "applicationURL. Keeping existing value.");
			}
		}

		// sameFile compares URLs without their fragment; a listener event fires only when the
		// value actually changes.
		if (! newApplicationURLValue.sameFile(applicationURL))
		{
			URL oldApplicationURL = applicationURL;
			applicationURL = newApplicationURLValue;
			logger.debug("VerifyBean.setApplicationURL() - new value for applicationURL " + "property is " + applicationURL);
			propertyChangeListeners.firePropertyChange(PROPERTY_APPLICATION_URL, oldApplicationURL, applicationURL);
		}
	}

	/**
	 * Returns the verbose property.
	 * @return the verbose property
	 */
	public boolean getVerbose()
	{
		return verbose;
	}

	/**
	 * Sets the verbose property
	 * @param newVerboseValue the new value for the verbose property
	 */
	public void setVerbose(boolean newVerboseValue)
	{
		if (newVerboseValue != verbose)
		{
			// Listeners receive Boolean objects because PropertyChangeSupport works with Objects.
			Boolean oldVerbose = (verbose ? Boolean.TRUE : Boolean.FALSE);
			verbose = newVerboseValue;
			logger.debug("VerifyBean.setVerbose() - new value for verbose property is " + verbose);
			propertyChangeListeners.firePropertyChange(PROPERTY_VERBOSE, oldVerbose, (verbose ? Boolean.TRUE : Boolean.FALSE));
		}
	}

	private static void parseCommandLine(String[] args)
	{
		int i = 0;
		while (i < args.length)
		{
			String arg = args[i++];
			if (arg.equals("-v") || arg.equals("--verbose"))
			{
				s_verbose = true;
			}
			else if (arg.equals("-V") || arg.equals("--version"))
			{
				System.out.println(PRODUCTNAME + " " + PROGNAME + " version " + VERSION);
				// -V and -h end the program at once, even if more arguments follow them.
				System.exit(0);
			}
			else if (arg.equals("-h") || arg.equals("--help"))
			{
				printUsage();
				System.exit(0);
			}
			else
			{
				// Only one file name is allowed; a second positional argument prints the usage and
				// exits.
				if (s_filename != null)
				{
					printUsage();
					System.exit(-1);
				}
				s_filename = arg;
			}
		}
		// With no file name the program cannot continue, so it prints the usage and exits with -1.
		if (s_filename == null)
		{
			printUsage();
			System.exit(-1);
		}
	}

	private static void printUsage()
	{
		System.out.println();
		System.out.println(PRODUCTNAME + " " + PROGNAME + " version " + VERSION);
		System.out.println(COPYRIGHT);
		System.out.println();
		System.out.println("Usage: java com.raldemex.engine.beans." + PROGNAME + " [ options ] file");
		System.out.println("");
		System.out.println("Where options include:");
		System.out.println("    -h | --help                This message");
		System.out.println("    -v | --verbose             Be more verbose");
		System.out.println("    -V | --version             Print program version info");
		System.out.println("");
	}

	/**
	 * Main method.
	 * @param args the command line parameters supplied:
	 * <ul>
	 * <li><b>-h | --help</b> Print help information </li>
	 * <li><b>-v | --verbose</b> Be verbose in output messages </li>
	 * <li><b>-V | --version</b> Print version information </li>
	 * </ul>
	 */
	public static void main(String[] args)
	{
		VerifyBean verifyBean = null;
		parseCommandLine(args);
		try
		{
			URL appURL = null;
			try
			{
				// A file that is missing or unreadable is wrapped in
				// ApplicationVerificationException and handled by the outer Throwable handler.
				appURL = makeURL(s_filename);
			}
			catch(Exception e)
			{
				System.err.println("ERROR - The specified file could not be read for verification.");
				throw new ApplicationVerificationException(e);
			}
			try
			{
				verifyBean = new VerifyBean();
				verifyBean.setVerbose(s_verbose);
				verifyBean.setApplicationURL(appURL);
			}
			catch (Exception e)
			{
				System.err.println("ERROR - There was a problem creating the VerifyBean.");
				System.err.println(e.toString());
				throw e;
			}
			try
			{
				verifyBean.verify();
			}
			catch(ApplicationVerificationException ave)
			{
				System.err.println("ERROR - There was a problem while attempting to verify " + "the JMon Application.");
				System.err.println(ave.toString());
				throw ave;
			}
			catch(JMonInternalException jmie)
			{
				System.err.println("ERROR - There was a problem while attempting to verify " + "the JMon Application.");
				System.err.println(jmie.toString());
				throw jmie;
			}
			logger.debug("VerifyBean.main() - complete.");
		}
		catch (JMonInternalException jmie)
		{
			// Internal verification errors have already been printed above, so the program exits
			// without printing anything more.
			System.exit(-1);
		}
		catch (Throwable t)
		{
			logger.errorWithDebugStackTrace("Error while using VerifyBean: ", t);
			System.err.println("ERROR - There was an unexpected error while using VerifyBean.");
			// The full stack trace is printed when the bean was never created or when debug
			// logging is enabled.
			if (verifyBean == null || logger.debugEnabled())
			{
				System.err.println(t);
				t.printStackTrace(System.err);
			}
			System.exit(-1);
		}
	}

}
