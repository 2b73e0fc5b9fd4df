package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.raldemex.util.ProgressMonitor;
import com.raldemex.util.Resources;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Abstract task class represents a task to be performed in a background thread,
 * with a progress dialog to show progress to user. Ideally, do nothing other
 * than execution logic in the sub-class, and have the constructor take all
 * arguments required to perform the task. Post-processing should be performed
 * by the calling thread after execute() returns.
 * 
 * @see TaskProgressDialog
 */
public abstract class AbstractProgressTask
{
	private static final Logger logger = Logger.getLogger (AbstractProgressTask.class); //$NON-NLS-1$
	private static final Resources commonResources = Resources.getCommonResources();

	protected long getTaskTimeout() { return TASK_TIMEOUT; }
	
	/**
	 * Perform the task. This method will be run in the execution thread for this task,
	 * and therefore must complete as quickly as possible if the task is cancelled.
	 * @throws InterruptedException if execution is interrupted. Task will be reported as 
	 * completed rather than as failed.
	 * @throws Exception if an error occurs
	 * @see #appendDetailsText(String)
	 * @see #getFinalProgressValue()
	 * @see #setCanCancel(boolean)
	 */
	protected abstract void performTask() throws InterruptedException, Exception;
	
	public interface ProgressDialogPreferences {
		/**
		 * Call back to notify the caller whether or not the progress dialog is displaying details.
		 * @param showDetails 
		 */
		public void setMruShowProgressDialogDetails(boolean showDetails);
		/**
		 * Call back for the caller to get the value of the persisted MRU for whether to 
		 * display progress dialog
		 * @return whether the progress dialog should display details. 
		 */
		public boolean getMruShowProgressDialogDetails();
	}
	
    /**
     * The maximum time in milliseconds allowed before cancellation is allowed if
     * not specified.
     */
    static final long TASK_TIMEOUT = 60000; 
    
    /**
     * One dialog per task; it is disposed when execute() returns.
     */
    private final TaskProgressDialog taskProgressDialog; 
    protected final boolean displayDetails; // If display details panel on task progess dialog?
    protected final String resourceKey;
    protected final int millisToPopup;
    private long startTime; // time at which task started
    /**
     * Read with the task timeout in getCanCancel(), so both are guarded by this object's lock.
     */
    private boolean canCancel = true; // updated with synchronized (this)
    protected Thread executionThread;
    /**
     * Written by the execution thread and read by execute() after join(), which gives the needed
     * visibility.
     */
    private Exception exception = null; // An exception thrown in the execution thread.
    private volatile boolean finished = false; // set by the execution thread when the task ends.

    /** An object displaying task progress notifications to the dialog. */
    private ProgressMonitor progressMonitor;
    
    public AbstractProgressTask(final Window parent, 
    		final ProgressDialogPreferences prefs, final String resourceKey) {
    	this(parent, prefs, resourceKey, true, false, 0); 
    }
    
    /**
     * Creates a new task.
     * 
     * @param parent the parent frame (will be disabled while task is in progress)
     * @param resourceKey a key to be prepended to common task 
     * 		descriptions such as errorDialog, title, and cancelButton
     * @param setCanCancel true if cancellation of the task is to be permitted.
     * @param setDisplayDetails If true adds a toggle button on progress dialog to show details.
     * @param millisToPopup the amount of time the UI should wait before 
     * displaying a modal dialog to the user
     */
	public AbstractProgressTask(final Window parent, 
			final ProgressDialogPreferences prefs, final String resourceKey, 
			boolean setCanCancel, boolean setDisplayDetails, int millisToPopup)
	{
		// The parent must be a Frame or Dialog; any other Window fails the cast below.
		if (parent == null) throw new NullPointerException("AbstractProgressTask parent == null"); //$NON-NLS-1$
		final String key = "task." + resourceKey;

		this.resourceKey = key;
		
		this.displayDetails = setDisplayDetails;
		this.millisToPopup = millisToPopup;
		
		if (parent instanceof Frame)
		    this.taskProgressDialog = new TaskProgressDialog((Frame)parent, prefs);
		else
		    this.taskProgressDialog = new TaskProgressDialog((Dialog)parent, prefs);
	    
	    // Looks up "title" under the "task." prefix, e.g. "task.export.title" for resource key
	    // "export".
	    this.taskProgressDialog.setTitle(getResourceString("title")); //$NON-NLS-1$
	    
        setCanCancel(setCanCancel);

		// The thread is named after the prefixed resource key so logs and thread dumps show which
		// task runs.
		executionThread = new Thread (key)
		{
			@Override
			public void run ()
			{
				try
				{
					logger.debug ("AbstractTask.executionThread: calling performTask()"); //$NON-NLS-1$
					performTask();
					logger.debug ("AbstractTask.executionThread: performTask() done"); //$NON-NLS-1$
				} 
				catch (Exception e)
				{
					logger.debug ("AbstractTask.doTask() exception: ", e); //$NON-NLS-1$
					// An InterruptedException stored here is later treated as cancellation, not
					// failure.
					exception = e;
				} 
				catch (Throwable e)
				{
					// probably a fatal exception...
					logger.fatal ("AbstractTask.doTask() serious exception: ", e); //$NON-NLS-1$
					// Errors are wrapped so execute() still reports them as an
					// InvocationTargetException; the thread is marked finished before it dies.
					exception = new RuntimeException(e);
					setHasFinished();
					throw new RuntimeException (e); //just an extra paranoid check to ensure thread's death is due to exception
				}
				
				setHasFinished();
			}
		};
	}
	

	/** Notify the task dialog than the task has finished. */
	private void setHasFinished() {
		logger.debug ("AbstractTask.setHasFinished()"); //$NON-NLS-1$
		
		// Set before the GUI is notified, so execute() sees the task done even if the dialog never
		// opened.
		finished = true;

		// Notify dialog on GUI thread
		SwingUtilities.invokeLater(new Runnable (){
			@Override
			public void run() {
				logger.debug ("AbstractTask.setHasFinished(): notifying GUI"); //$NON-NLS-1$

				// Interruption (cancellation) is not counted as a failure
				final boolean isFailure = exception != null &&  !(exception instanceof InterruptedException);
	            
				if (isFailure) {
                    if(exception.getMessage() != null)
                    	appendDetailsText(exception.getMessage());
					progressMonitor.finish(getFailedSubTaskText(), true);

					// Stop the icon animation
	                taskProgressDialog.setIconAnimationEnabled(false);
					// The error dialog is shown only when details are enabled; otherwise the
					// failure shows only as the failed sub-task text.
					if (displayDetails)
					    showErrorDialog(taskProgressDialog, exception);

				} else {
					progressMonitor.finish (getFinishedSubTaskText(), false);
				}
	            
                taskProgressDialog.notifyHasFinished(isFailure);
			}});
	}

	
	/**
	 * Whether or not details progress is being displayed (allow descendants to know this).
	 * @return true if details are displayed
	 */
	final protected boolean displayDetails() { return this.displayDetails; }
	
	/**
	 * A subclass can report how many units it expects to have finished at the end
	 * of the task.
	 * @return the final progress amount for all the tasks combine, or a negative
	 *         value to indicate an unknown end amount
	 */
	protected abstract double getFinalProgressValue();
	
	/**
	 * The text for the sub task when the task has failed.
	 * @return string
	 */
	protected String getFailedSubTaskText() { return commonResources.getString("swing.AbstractProgressTask.taskFailedSubTaskText"); }
	
	/**
	 * The text for the sub task when the task has finished successfully.
	 * @return string
	 */
	protected String getFinishedSubTaskText() { return commonResources.getString("swing.AbstractProgressTask.taskFinishedSubTaskText"); }

	/**
	 * Convenience method for use inside performTask(). Method takes care of starting
	 * the sub-task on the correct thread. Is thread safe.
	 * 
	 * @param progressIncrement the amount of progress this task will make once it's finished.
	 */
	final protected void startSubTask(final double progressIncrement) {
		startSubTask(progressIncrement, ""); //$NON-NLS-1$
	}
	/**
	 * Convenience method for use inside performTask(). Method takes care of starting
	 * the sub-task on the correct thread. Is thread safe.
	 * 
	 * @param progressIncrement the amount of progress this task will make once it's
	 *            finished.
	 * @param currentSubtask the description of the sub-task
	 * @see #resetSubTask()
	 */
	final protected void startSubTask(final double progressIncrement, final String currentSubtask) {
	    // Calls from the worker thread are re-posted to the event thread, since the monitor and
	    // dialog are not touched from other threads.
	    if (!SwingUtilities.isEventDispatchThread()) {
	        SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    startSubTask(progressIncrement, currentSubtask);
                }
	        });
	        return;
	    }
	    // Events still queued after execute() returns are ignored because the dialog has been
	    // disposed.
	    if (executeHasReturned) return;

        if (currentSubtask != null && currentSubtask.length() > 0) logger.info("AbstractTask.startSubTask: " + currentSubtask); //$NON-NLS-1$

        // A description equal to the current task is not added to the details again, so repeated
        // calls leave one line.
        if (currentSubtask != null && currentSubtask.length() > 0 && !currentSubtask.equals(progressMonitor.getCurrentTask())) 
            appendDetailsText(currentSubtask);
        
        // Pass the message not only to the details text but also the standard progress text
        progressMonitor.startTask(currentSubtask == null?"":currentSubtask, progressIncrement); //$NON-NLS-1$
	}

	    
	/**
	 * Convenience method for use inside performTask(). Method takes care of resetting
	 * the sub-task on the correct thread. Is thread safe.
     * @see #startSubTask(double, String)
	 */
    final protected void resetSubTask() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    resetSubTask();
                }
            });
            return;
        }
        progressMonitor.resetTask();
    } 
	     
	    /**
	     * Occasionally a sub-class wants certain text to be shown on the progress dialog.
	     * The text is ignored once execute() has returned.
	     *  
	     * @param msg may be multi-line but not html
	     */
	    protected void appendDetailsText(final String msg){
	        if (msg==null || msg.length() == 0) return;
	        // Checked before and after re-posting, so text queued just before execute() returns is
	        // still dropped.
	        if (executeHasReturned) return;
	        
	        if (!SwingUtilities.isEventDispatchThread()) {
	            SwingUtilities.invokeLater(new Runnable(){
	                @Override
	                public void run() {
	                    appendDetailsText(msg);
	                }
	            });
	            return;
	        }
	        taskProgressDialog.appendDetailsText(msg);
	    }


	/**
	 * Allows or prevents cancellation of this task. Once the task-specific
	 * timeout has expired, cancellation is permitted regardless of this setting.
	 * 
	 * @param setCanCancel whether the task can be cancelled before the timeout
	 * @see #getCanCancel()
	 */
    protected synchronized void setCanCancel(boolean setCanCancel) {
        this.canCancel = setCanCancel;
    }

    /**
     * This is useful for descendants other than us, ie doing requestCancel(), to know
     * whether cancellation will work.
     * @return if the task can be cancelled
     */
    protected synchronized boolean getCanCancel() {
        // Cancellation is allowed once the timeout has passed even when disabled, e.g. 60000 ms
        // after the start by default.
        return canCancel || (System.currentTimeMillis() - startTime) > getTaskTimeout();
    }
    
    /**
	 * Requests cancellation of the task. Cancellation will only be permitted if {@link #getCanCancel()}
	 * allows it. 
	 * @return <code>true</code> if the request can be honoured
	 */
	public synchronized boolean requestCancel() {
		if(getCanCancel()) {
    	    logger.info("AbstractTask.requestCancel(): Interrupting the execution thread"); //$NON-NLS-1$
    		executionThread.interrupt();
    		return true;
    	} else if(canCancel == false) {
    	    logger.info("AbstractTask.requestCancel(): Ignoring cancellation request as cancellation is disabled"); //$NON-NLS-1$
    	}
		return false;
	}
	/**
	 * Returns whether this task has executed. A task cannot be re-executed once this 
	 * method returns <code>true</code>.
	 */
	public boolean isFinished()
	{
		return finished;
	}
	
	private volatile boolean executeHasReturned = false;

	/** Only one task is allowed to operate at a time. */
	private static AbstractProgressTask taskInProgress = null;
	/** Lock to be held if reading/writing taskInProgress. */
	private final static Object taskInProgressLock = new Object();
	
	/**
	 * Execute this task, allowing the task to finish within millisToPopUp,
	 * popup a progress dialog and block awaiting task completion or cancellation. Only 
	 * the AWT event dispatch thread can call/block on this method.
	 * @throws InterruptedException if this task is aborted (the task was either 
	 * explicitly cancelled or an attempt to execute a second task was made before this one finished) 
	 * @throws InvocationTargetException An exception was thrown from performTask().
	 * @see #performTask()
	 */
	public final void execute() throws InterruptedException, InvocationTargetException
	{
		logger.debug ("AbstractTask.execute()"); //$NON-NLS-1$

		// The thread can be started only once, so a finished task cannot run again.
		if (finished) throw new RuntimeException ("Cannot execute a task more than once"); //$NON-NLS-1$

		if (!SwingUtilities.isEventDispatchThread()) throw new RuntimeException ("Tasks can only be executed from the GUI/Swing thread"); //$NON-NLS-1$

		synchronized (taskInProgressLock)
		{
			// Only one task may run in the process at a time; a second one fails straight away as
			// if it had been cancelled.
			if (taskInProgress != null)
			{
				final String message = "Aborting attempted execution of " + this + " because another task is already running: " + taskInProgress; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				logger.warn ("AbstractTask.execute(): " + message); //$NON-NLS-1$
				throw new InterruptedException (message);
			}
			taskInProgress = this;
		}

		try
		{
			final double finalProgressValue = getFinalProgressValue();
			// A value of zero or less means the total is unknown, so the monitor uses an
			// unbounded, indeterminate scale.
			if (finalProgressValue <= 0) progressMonitor = new ProgressMonitor (Double.MAX_VALUE, false);
			else progressMonitor = new ProgressMonitor (getFinalProgressValue (), true);
			progressMonitor.addProgressListener (taskProgressDialog);

			// Set before the thread starts, so the cancel timeout counts from the real start of
			// the task.
			startTime = System.currentTimeMillis();
			logger.debug ("AbstractTask.execute(): initializing progress dialog"); //$NON-NLS-1$
			taskProgressDialog.initialize(this);
			
			logger.debug ("AbstractTask.execute(): starting thread"); //$NON-NLS-1$
			executionThread.start();

			try
			{
				// Fast tasks can finish during this wait so no dialog is shown; zero or less means
				// no wait.
				if (millisToPopup > 0) executionThread.join (millisToPopup);
			}
			catch (final InterruptedException e)
			{
				// terminate attempt to wait for task; task will continue...
			}

			if (!isFinished())
			{
				// popup modal task
				logger.debug ("AbstractTask.execute(): displaying progress dialog"); //$NON-NLS-1$
	            taskProgressDialog.pack();
	            taskProgressDialog.setLocationRelativeTo(taskProgressDialog.getOwner());
				// The dialog is modal, so this blocks the event thread's caller while still
				// pumping events, until the dialog closes.
				taskProgressDialog.setVisible(true);
			}

			logger.debug ("AbstractTask.execute(): checking execution thread has quit"); //$NON-NLS-1$
			// Makes sure a task still running after the dialog closes is stopped before join()
			// waits for it.
			executionThread.interrupt (); //just in case we're stuck
			executionThread.join();
			logger.debug ("AbstractTask.execute(): done"); //$NON-NLS-1$

			if (exception instanceof InterruptedException)
			{
				logger.info ("AbstractProgressTask.execute(): User cancelled the task"); // (exception thrown) //$NON-NLS-1$
				throw (InterruptedException) exception;
			}
			else if (exception != null)
			{
                throw new InvocationTargetException (exception);
			}
            // execution success!
		} 
		finally
		{
			// Set before dispose so late appendDetailsText and startSubTask calls are dropped
			// instead of touching the disposed dialog.
			executeHasReturned = true;
			taskProgressDialog.dispose();
			synchronized (taskInProgressLock)
			{
				taskInProgress = null; // clear flag so that other tasks can run
			}
		}
	}

    /**
     * Helper method to fetch a task-specific resource string. This method will
     * add the task's resource key prefix to the key.
     * 
     * @param key the resource key (minus any required task-specific prefix)
     * @param args optional parameters for the message arguments
     * @return the value of the named resource string
     */
	protected abstract String getResourceString(final String key, final Object ... args);


	/**
	 * Shows an error dialog with a generic message of 'Error performing
	 * task: taskdescription' and the specified exception's message text
	 * in the Details area.
	 * 
	 * @param owner the owner of the dialog (if null, defaults to the task's dialog)
	 * @param e the exception to display in details (exception printStackTrace()
     *            is used to get the stack trace, so there's no need to specially
     *            print the stack trace
	 */
	protected void showErrorDialog(Component owner, final Exception e) {
	    if (owner == null) owner = taskProgressDialog;

	    new MessageDialog(commonResources).showMessageDialog(owner, MessageDialog.Icons.ERROR, 
                "swing.AbstractProgressTask.errorDialog", e); //$NON-NLS-1$
	}

	/** The parent window to display dialogs and messages over.
	 * By default this is the task progress dialog but can be changed by a descendant.
	 * @return the window */
	protected Component getParentWindow() { return taskProgressDialog; }
}
