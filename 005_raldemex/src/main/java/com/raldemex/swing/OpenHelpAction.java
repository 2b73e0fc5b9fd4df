package com.raldemex.swing;

import com.raldemex.util.Constants;
import com.raldemex.util.Images;
import com.raldemex.util.Logger;
import com.raldemex.util.ProductLocationManager;
import com.raldemex.util.Resources;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.Action;

/**
 * An action to open the on line HTML help. See comments on {@link AbstractResourceAction}
 * for details.
 * 
 * Default English resources are provided for the "swing.OpenHelpAction.*" key 
 *
 */
@SuppressWarnings("serial")
public class OpenHelpAction extends AbstractResourceAction {
	/** The Raldemex util getLogger interface **/
	@SuppressWarnings("hiding")
	private static final Logger logger = Logger.getLogger(OpenHelpAction.class);

	/** Where to go. */
	protected URI uri;
	
	/** 
	 * True if we need to fix up the URI for page redirection because it contains a query string or anchor.
	 */
	protected boolean uriMustBeUpdated = false;
	
	/**
	 * Set only on Windows when java.awt.Desktop cannot be obtained. The action then launches the
	 * browser through rundll32 instead.
	 */
	protected boolean useJava5Hack = false;
	
	/**
	 * @param parentWindow  The parent window used for error messages
	 * @param relativePageURI The relative URL within the documentation root, may be null for the default.
	 * E.g. "com.raldemex.chart/doc/com/raldemex/chart/package-summary.html" or "raldemex-userguide/index.html" 
	 * 
	 * @throws NullPointerException if parentWindow is null;
	 */
	public OpenHelpAction(Window parentWindow, String relativePageURI) {
		super("swing.OpenHelpAction", Resources.getCommonResources(), parentWindow);
		putValue(Action.SMALL_ICON, Resources.getCommonResources().getCommonIcon(Images.HELP));
		// The check comes after the super call, so a null window is passed to the superclass
		// before this NullPointerException is thrown.
		if (parentWindow == null) throw new NullPointerException("OpenHelpAction cannto be created with a null parentWindow");
		// Create URI (can't do the 'open' until actionPerformed has been called):
		
		if (!Constants.OS_IS_WINDOWS) {
			logger.info("OpenHelpAction is supported only on Windows platforms");
			this.uri = null;
			setEnabled(false);
			return;
		}
		
		File page = ProductLocationManager.getInstance().get(ProductLocationManager.ProductPath.DOC_HTML);		
		if (page == null || !page.exists()) {
			logger.error("Documentation not found at: "+page);
			this.uri = null;
			setEnabled(false);
			return;
		}
		
		if (relativePageURI == null) 
			relativePageURI = "raldemex-onlinehelp/index.html";
		
		// The URI of a directory ends in "/", so appending the relative path gives, for example,
		// "file:/C:/docs/" + "raldemex-onlinehelp/index.html".
		this.uri = page.toURI();

		try {
			this.uri = new URI(this.uri.toASCIIString()+relativePageURI);
			logger.info("OpenHelpAction URI is: "+this.uri);
		
			// When the URI has a query or an anchor, the page is later opened through a temporary
			// redirect page, because a file handler would drop that part.
			if (Constants.OS_IS_WINDOWS && (this.uri.toASCIIString().contains("?") || this.uri.toASCIIString().contains("#"))) {
				this.uriMustBeUpdated = true;
			}
		}
		catch (Exception e) {
			logger.warn("OpenHelpAction disabled because URI is invalid: ", e);
			setEnabled(false);
			return;
		}
		
		// This is a probe only. It checks that Desktop exists and can be obtained, through
		// reflection so that the class still loads where Desktop is missing.
		try {
			Class<?> desktopClass = Class.forName("java.awt.Desktop");
			Method getDesktopMethod = desktopClass.getMethod("getDesktop");
			getDesktopMethod.invoke(null);
		} catch (Exception e) {
			// The constructor has already returned on platforms other than Windows, so in practice
			// this branch takes the rundll32 route.
			if (!Constants.OS_IS_WINDOWS) { 
				logger.warn("OpenHelpAction disabled because browser launching capability is not supported (or Java 1.6 is unavailable): ", e);
				setEnabled(false);
				return;
			}
			logger.info("OpenHelpAction will use rundll32 hack since to launch browser, since Java 1.6 desktop launch support is not available");
			logger.debug("OpenHelpAction getDesktop error: ", e);
			this.useJava5Hack = true;
		}
	}
	
	/**
	 * @param parentWindow  The parent window used for error messages
	 * 
	 * @throws NullPointerException if parentWindow is null;
	 */
	public OpenHelpAction(Window parentWindow) {
		this(parentWindow, null);
	}
	
	/* (non-Javadoc)
	 * @see com.raldemex.swing.AbstractResourceAction#doActionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	protected void doActionPerformed(ActionEvent event) {
		try {
			if (this.uri == null) {
				//Note: For testing report failures loudly:
				throw new UnsupportedOperationException("URI could not be found");
			}
			
			// The redirect page is written only once, on the first activation. After that uri
			// points at the temporary file and later clicks reuse it.
			if (this.uriMustBeUpdated) {
				// Create a temporary html page that redirects to the real page.
				// This works around windows file handlers not allowing query parameters
				// and anchor refs.
				File tempFile = File.createTempFile("Raldemex_Util_OpenHelpAction", ".tmp.html");
				// The redirect file is removed when the JVM exits, not after the page opens,
				// because the browser reads it asynchronously.
				tempFile.deleteOnExit();
				PrintWriter writer = new PrintWriter(new FileWriter(tempFile));
				writer.println("<!-- saved from url=(0014)about:internet -->"); // To make IE happy!
				writer.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
				writer.println("<html>");
				writer.println("<head>");
				writer.println("<title>Opening Raldemex documentation...</title>");
				// The target moves into a zero-delay meta refresh, so the query and anchor survive
				// inside the page instead of in the file path.
				writer.println("<meta http-equiv='REFRESH' content='0;url="+uri.toURL().toExternalForm()+"'/>");
				writer.println("</html>");
				writer.close();
				this.uri = tempFile.toURI();
				logger.info("OpenHelpAction URI contains query string, so will use redirection from temporary htm file: "+this.uri);
				this.uriMustBeUpdated = false;
			}
			
			if (this.useJava5Hack) {
				logger.info("URI string is: "+ uri.toString());
				Runtime.getRuntime().exec(new String[]{"rundll32.exe", "url.dll,FileProtocolHandler", uri.toASCIIString()});			
			}
			else {
				// We can't use the URI with the additional "file:/", so strip that off
				this.uri = new URI(this.uri.toString().replaceFirst("file:/+", ""));
				logger.info("URI string is: "+ uri.toString());
				
				// Use reflection to call Java 1.6 "Desktop.getDesktop().browse(this.uri);"
				Class<?> desktopClass = Class.forName("java.awt.Desktop");
				Method getDesktopMethod = desktopClass.getMethod("getDesktop");
				Object desktopObject = getDesktopMethod.invoke(null);
				Method browseMethod = desktopClass.getMethod("browse", URI.class);
				browseMethod.invoke(desktopObject, this.uri);
			}
		}
		catch (Exception exception) {
			logger.error("OpenHelpAction: failed to open help: ", exception);
			// The exception is passed as a message argument, so MessageDialog turns it into
			// readable text for the {0} placeholder.
			new MessageDialog(resources).showMessageDialog(parentWindow, MessageDialog.Icons.ERROR, "swing.OpenHelpAction.launchError", exception);
		}
	}
	
}
