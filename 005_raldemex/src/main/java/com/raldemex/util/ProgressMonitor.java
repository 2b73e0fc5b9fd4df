package com.raldemex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/** Object for tracking an overall progress status over the course of a series of tasks.

Aimed at fairly long-running operations - to be used for supplying progress info to
the user.

Call startTask when the next sub-task starts; finish when the work is done.

<p>This class is thread-safe.
*/
public class ProgressMonitor
{
	private final static Logger logger = Logger.getLogger(ProgressMonitor.class);

	protected static final int KEEP_MOVING_DELAY = 200;

	final double totalDuration;
	double progress = 0;
	double displayedProgress = 0;
	double currentTaskDuration = 0;
	String currentTask = "N/A";
	boolean complete = false;
	// parallel arrays containing the tasks we've done, their start times and their durations
	private final List<String> progressHistoryTasks = new ArrayList<String>();
	private final List<Long> progressHistoryTimes = new ArrayList<Long>();
	private final List<Double> progressHistoryDurations = new ArrayList<Double>();
	
	// exponentially weighted average of the real time (ms) taken per unit of progress
	protected double averageTimePerProgressUnit = 0.0;
	protected static final double TIME_PER_PROGRESS_UNIT_ALPHA = 0.5;

	/** Constructor for indeterminate tasks - the durations passed to startTask are ignored */
	public ProgressMonitor() {
		this(Double.MAX_VALUE, false);
	}
	public ProgressMonitor(double totalDuration) {
		this(totalDuration, false);
	}
	private final Timer keepMovingTimer;
	private final boolean isIndeterminate;
	/** Construct a new progress monitor for tracking progress for tasks, e.g.
	 * of a client session health check, which will take a predetermined amount of time (e.g. 30s).
	 * @param totalDuration the total amount of time this task will take, which is used to estimate and display the task's duration;
	 * <code>Double.MAX_VALUE</code> makes the monitor indeterminate
	 * @param keepProgressMoving if set to true, then the progress bar will gradually move slightly forwards even between calls to ProgressMonitor
	 */
	public ProgressMonitor(double totalDuration, boolean keepProgressMoving) {
		// Zero or negative totals are rejected because they would break the percentage divisions.
		if (totalDuration<=0) throw new IllegalArgumentException("totalDuration must be non-zero");
		this.totalDuration = totalDuration;
		// Double.MAX_VALUE is the indeterminate marker, as set by the no-argument constructor.
		this.isIndeterminate=totalDuration==Double.MAX_VALUE;
		if (keepProgressMoving) {
			// A daemon timer, so an unfinished monitor does not keep the JVM alive.
			keepMovingTimer = new Timer("ProgressMonitor Timer",true);
			keepMovingTimer.scheduleAtFixedRate(new KeepMovingTask(), KEEP_MOVING_DELAY, KEEP_MOVING_DELAY);
		} else {
			keepMovingTimer=null;
		}
	}
	
	/** Record the duration of a new sub-task which will be completed when this call returns, or by the next call to <code>startTask</code>.
	 * 
	 * @param task - name of this task; may be null, in which case the last task is repeated
	 * @param duration - the estimated cost of the task to be started, used to update the progress count by the task that has just finished.
	 * Must be greater than the true duration, i.e. never underestimate. Can be zero if it's impossible to 
	 * determine how long the task will take, in which case this task is not used for timing calibration.
	 */
	public synchronized void startTask(String task, double duration) {
		logger.info("ProgressMonitor.startSubtask: "+task+" (duration "+duration+" = "+(Math.round(100*duration/totalDuration))+"%)");
		if (task!=null) currentTask=task;
		// Forcing zero keeps progress at 0, so getPercentComplete stays 0 and no timing
		// calibration happens.
		if (isIndeterminate) duration=0; // so we don't update progress
		// Progress only advances when the next task starts, crediting the full estimate of the
		// task that has just ended.
		progress += currentTaskDuration;
		// Any interpolated display from the timer is replaced by the real figure, so the display
		// can go back to the exact value here.
		displayedProgress=progress;
		this.currentTaskDuration = duration;
		
		progressHistoryTasks.add(currentTask);
		progressHistoryTimes.add(System.nanoTime());
		progressHistoryDurations.add(duration);
		
		double alpha = TIME_PER_PROGRESS_UNIT_ALPHA;
		// With no calibration yet, alpha of 1 takes the first measured rate as it is rather than
		// averaging it with zero.
		if (this.averageTimePerProgressUnit==0.0) alpha=1; // special-case initial update
		
		// do timing based adjustments based on the *previous* task's real time compared 
		// to its duration, because that's the only one we know for sure is finished
		if (progressHistoryTimes.size()>=2) { 
			int i = progressHistoryTimes.size()-1;
			// Tasks started with duration 0 (including every task of an indeterminate monitor)
			// would divide by zero, so they never feed the average.
			if (progressHistoryDurations.get(i-1)>0.0) { // can't calibrate off indeterminate times
				// Exponential average of milliseconds per progress unit, with nanoTime gaps
				// divided by 1e6, e.g. 3e9 ns over a duration of 10 gives 300 ms per unit, blended
				// half-and-half with the previous value.
				this.averageTimePerProgressUnit = 
						(1-alpha)*this.averageTimePerProgressUnit + 
						alpha*
						((progressHistoryTimes.get(i) - progressHistoryTimes.get(i-1)) / progressHistoryDurations.get(i-1) / 1e6); // in milliseconds
			}
		}
		logger.debug("ProgressMonitor.startTask: averageTimePerProgressUnit = "+this.averageTimePerProgressUnit);
		
		fireChangeListener();
		
		if (this.progress>totalDuration && !isIndeterminate) {
			logger.warn("ProgressMonitor.startTask: progress has gone past 100% - "+progress+"/"+totalDuration);
		}
		
		// Reaching totalDuration counts as complete even without finish, so the timer can be
		// stopped here.
		if (isComplete()) { // stop the timer thread since there is little point in moving the progress bar after we're done
			if (keepMovingTimer!=null) keepMovingTimer.cancel();
		}
	}
	
	/** Reset the duration of the current task in progress to zero, i.e. if fewer resources are needed than originally expected.
	 * <p>Typically this would be followed by a startTask call to start a different task using the remaining percentage of resources - e.g.
	 * "Connected to processor with 4 plugins" or "Using local author environment"</p>
	 */
	public synchronized void resetTask() {
		currentTaskDuration=0;
	}
	/** Report that we've finished the work. 
	 * 
	 * @param message - a short message to describe the completion
	 * @param abort true if the operation was aborted
	 */
	public synchronized void finish(String message, boolean abort) {
		logger.debug("ProgressMonitor.finish: "+message);
		// On abort the current task's duration is dropped before startTask, so the unfinished task
		// is not counted as progress.
		if (abort) resetTask();
		// The completion message is recorded as a last zero-duration task, which also closes the
		// timing of the previous task.
		startTask(message, 0);
		// A second finish call still records the task above but fires no listeners and logs no
		// status.
		if (!complete) {
			if (!abort && progress<this.totalDuration && !isIndeterminate) logger.warn("ProgressMonitor.finish: finish called but 100% progress not yet reached - only "+progress+"/"+totalDuration);
			if (abort) {
				progress=0; this.displayedProgress=0;
			}
			complete=true;
			// Listeners are cleared and the timer is stopped even if a listener throws, so no
			// further notifications follow completion.
			try {
				fireChangeListener();
			} finally {
				if (SwingUtilities.isEventDispatchThread()) {
					listeners.clear();
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							synchronized(ProgressMonitor.this) {
								listeners.clear();
							}
						}
					});
				}
				if (keepMovingTimer!=null) keepMovingTimer.cancel();
			}
			if (logger.infoEnabled()) logger.info(getStatusString());
		}
	}
	/** Report that we've finished successfully.
	 * @param message - a short message to describe the completion
	 */
	public synchronized void finish(String message) {
		finish(message, false);
	}
	
	protected synchronized String getStatusString() {
		// At least two records are needed to measure any time gap between tasks.
		if (progressHistoryTasks.size()<=1) return "<no status - "+progressHistoryTasks.size()+" tasks recorded>";
		// aggregates of the *incremental* duration of each task
		long totalTime=0; double actualTotalDuration=0;
		List<Long> incrementalProgressHistoryTimes = new ArrayList<Long>();
		for (int i = 0; i<progressHistoryTasks.size()-1; i++) { 
			
			long thisTime = progressHistoryTimes.get(i+1)-progressHistoryTimes.get(i);
			incrementalProgressHistoryTimes.add(thisTime);
			totalTime+=thisTime;
			actualTotalDuration+=progressHistoryDurations.get(i);
		}
		// The last record has no following start time, so it gets a zero elapsed time.
		incrementalProgressHistoryTimes.add(0L); // final record has zero duration
		actualTotalDuration+=progressHistoryDurations.get(progressHistoryTasks.size()-1);
		StringBuilder s = new StringBuilder();
		// convert from nanos to millis
		s.append("Progress status: total time = "+totalTime/1000/1000+" ms; final progressValue = "+actualTotalDuration);
		
		
		s.append(String.format("%n      %1$13s  %2$13s |  %3$13s %4$13s %5$s", "actualTime", "actual%", "progress%", "progressValue", "task"));
		for (int i = 0; i<progressHistoryTasks.size()-1; i++) {
			// strip ellipses from the task names
			String t = progressHistoryTasks.get(i);
			if (t!=null) t=t.replaceAll("[.][.][.]", ""); 
			s.append(String.format("%n   %1$13d ms %2$13d%% | %3$13d%% %4$13.1f %5$s", 
				incrementalProgressHistoryTimes.get(i)/1000/1000,
				(int)(100*incrementalProgressHistoryTimes.get(i)/totalTime),
				(int)(100*progressHistoryDurations.get(i)/totalDuration),
				progressHistoryDurations.get(i),
				t));
		}
		return s.toString();
	}

	/** Get the amount of progress completed so far, as  a percentage (including the known portion of the
	 * current task, but not any indeterminate portion). 
	 * For an indeterminate monitor this method will always return 0.
	 */
	public synchronized int getPercentComplete() {
		// Clamped to 0..100 because durations may overrun the total, as warned in startTask.
		return Math.min(Math.max((int)Math.round(100*displayedProgress/totalDuration),0),100);
	}
	/** Get a description of the last task to start */
	public synchronized String getCurrentTask() {
		return currentTask;
	}
	/** Has the operation finished completely? */
	public synchronized boolean isComplete() {
		// True once finish has run or recorded progress has reached the total.
		return complete || progress>=totalDuration;
	}

	protected synchronized void fireChangeListener() {
		// Listeners are always invoked on the Swing event thread; off that thread the call is
		// queued and returns at once, so listeners see the state at the time they run, not at the
		// time of the call.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireChangeListener();
				}
			});
			return;
		}
		if (logger.debugEnabled()) logger.debug("ProgressMonitor.fireChangeListener("+getCurrentTask()+", "+getPercentComplete()+", "+isComplete()+")");
		for (ProgressListener l: listeners) l.progressChanged(getCurrentTask(), getPercentComplete(), isComplete());
	}
	
	public static interface ProgressListener {
		public void progressChanged(String task, int percentComplete, boolean complete);
	} 
	
	List<ProgressListener> listeners = new ArrayList<ProgressListener>();
	
	public synchronized void addProgressListener(ProgressListener listener) {
		// Null listeners are ignored so the notification loop never meets a null entry.
		if (listener!=null) this.listeners.add(listener);
	}
	
	public synchronized void removeProgressListener(ProgressListener listener) {
		this.listeners.remove(listener);
	}
	
	protected class KeepMovingTask extends TimerTask {
		public void run() {
			synchronized(ProgressMonitor.this) {
				final double progressFloor = progress;
				final double displayed = displayedProgress; 
				final double progressCeiling = progress+currentTaskDuration;
				// Until one timed task has finished there is no rate, so the display does not
				// move.
				if (averageTimePerProgressUnit<=0) return; // not currently calibrated

				// Each tick adds currentTaskDuration * averageTimePerProgressUnit / 200 units,
				// e.g. duration 10 and 40 ms per unit gives 2 units per tick; the checks below cap
				// the result.
				final double newDisplayedProgress = displayedProgress+currentTaskDuration * averageTimePerProgressUnit / KEEP_MOVING_DELAY;
				if (newDisplayedProgress<displayed) return; // never go backwards
				if (newDisplayedProgress>progressCeiling) return; // reached a new task - wait for explicit call to this object
				if (newDisplayedProgress==displayedProgress) return; // nothing changed, so no need to notify
				// Movement stops once 90% of the current task's span is shown, e.g. floor 20 and
				// duration 10 means displayed progress never passes 29 until startTask is called
				// again.
				if (newDisplayedProgress - progressFloor > 0.9 * (progressCeiling - progressFloor)) return; // never move beyond 90% of the way to the next mark
				displayedProgress=newDisplayedProgress;
				fireChangeListener();
			}
		}
	}
	
}
