package com.raldemex.swing;

import com.raldemex.util.Logger;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel holding a task label above a progress bar; every setter updates its widget and then fires
 * a change event carrying the old and new values.
 */
public class ProgressPanel extends JPanel {
    private final Logger logger = Logger.getLogger(ProgressPanel.class);

    /** Property change listener */
    private transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);

    private String currentTask;
    /**
     * The Boolean and Integer fields start out null until set, so their getters return null until
     * then.
     */
    private Boolean indeterminate;
    private Boolean displayPercent;
    private Integer max;
    protected GridBagLayout gridBagLayout1 = new GridBagLayout();
    protected JLabel currentTaskLabel = new JLabel();
    protected JProgressBar progressBar = new JProgressBar();
    
    /** The current progress of the process being represented. */
    private Integer currentProgress;
    
    /** Whether or not the task (as set by setCurrentTask()) is currently visible. */
    private Boolean displayTask;

    public ProgressPanel() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            // A setup failure is logged rather than thrown, so the panel is still built, possibly
            // empty.
            logger.error("Error setting up panel/window: ", ex);
        }
    }
    
    /**
     * Create a new ProgressPanel with the specified maximum progress
     * and an initial task with which to label the progress.
     */
    public ProgressPanel(int max, String initialTask) {
        this();
        // Sets the maximum before the task so the bar's range is fixed before any progress is
        // shown.
        this.setMax(new Integer(max));
        this.setCurrentTask(initialTask);
    }

    void jbInit() throws Exception{
        currentTaskLabel.setText("Progress");
        this.setLayout(gridBagLayout1);
        // Minimum and preferred size are both 450 by 70.
        this.setMinimumSize(new Dimension(450, 70));
        this.setPreferredSize(new Dimension(450, 70));
        // Weight 1.0 across and none down: the label stays at its natural size on the west side,
        // while the bar below fills the width.
        this.add(currentTaskLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.add(progressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }
    
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        propertyChangeListeners.removePropertyChangeListener(l);
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        super.addPropertyChangeListener(l);
        propertyChangeListeners.addPropertyChangeListener(l);
    }

    /** Set the current progress for this process. */
    public void setCurrentProgress(Integer newCurrentProgress) {
        Integer oldCurrentProgress = currentProgress;
        this.currentProgress = newCurrentProgress;
        // Unboxed here, so a null progress throws NullPointerException after the field has already
        // changed and before any event is fired.
        this.progressBar.setValue(currentProgress);
        propertyChangeListeners.firePropertyChange("currentProgress", oldCurrentProgress, newCurrentProgress);
    }

    /** Get the current progress for this process.  */
    public Integer getCurrentProgress() {
        return currentProgress;
    }
    
    /**
     * Sets the current task label.
     */
    public void setCurrentTask(String newCurrentTask) {
        String oldCurrentTask = currentTask;
        this.currentTask = newCurrentTask;
        // Sets the widget text before firing, so listeners see the label already updated.
        this.currentTaskLabel.setText(currentTask);
        propertyChangeListeners.firePropertyChange("currentTask", oldCurrentTask, newCurrentTask);
    }

    /**
     * Get the current task label.
     */
    public String getCurrentTask() {
        return currentTask;
    }
    
    /**
     * Sets the visibility of the current task label.
     */
    public void setDisplayTask(Boolean newDisplayTask) {
        Boolean oldDisplayTask = displayTask;
        this.displayTask = newDisplayTask;
        // Unboxed here, so a null value throws NullPointerException.
        this.currentTaskLabel.setVisible(displayTask);
        propertyChangeListeners.firePropertyChange("displayTask", oldDisplayTask, newDisplayTask);
    }

    /**
     * Returns whether or not the current task label is visible.
     */
    public Boolean getDisplayTask() {
        return displayTask;
    }
    
    /**
     * Set this to true to indicate that the current operation has no
     * definite extent (e.g. how long it had to wait for a response from
     * an asynchronous operation).
     */
    public void setIndeterminate(Boolean newIndeterminate) {
        Boolean oldIndeterminate = indeterminate;
        this.indeterminate = newIndeterminate;
        progressBar.setIndeterminate(indeterminate);
        propertyChangeListeners.firePropertyChange("indeterminate", oldIndeterminate, newIndeterminate);
    }

    /**
     * Returns whether or not the progress extent is indeterminate.
     */
    public Boolean getIndeterminate() {
        return indeterminate;
    }
    
    /**
     * Sets whether or not the percent complete is also shown on this display.
     */
    public void setDisplayPercent(Boolean newDisplayPercent) {
        Boolean oldDisplayPercent = displayPercent;
        this.displayPercent = newDisplayPercent;
        // Turns on the text painted on the bar, which shows percent complete by default.
        progressBar.setStringPainted(displayPercent);
        propertyChangeListeners.firePropertyChange("displayPercent", oldDisplayPercent, newDisplayPercent);
    }

    /**
     * Returns whether or not the percent complete is also shown on this display.
     */
    public Boolean getDisplayPercent() {
        return displayPercent;
    }
    
    /** Sets the maximum progress for this process. */
    public void setMax(Integer newMax) {
        Integer oldMax = max;
        this.max = newMax;
        // Unboxed here, so a null maximum throws NullPointerException after the field has already
        // changed.
        progressBar.setMaximum(max);
        propertyChangeListeners.firePropertyChange("max", oldMax, newMax);
    }

    /** Gets the maximum progress for this process. */
    public Integer getMax() {
        return max;
    }
}
