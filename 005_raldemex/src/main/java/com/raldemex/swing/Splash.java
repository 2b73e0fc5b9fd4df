/*
 * Shows a borderless splash window that stacks an about panel, a separator and a progress panel,
 * and centres itself on the screen once packed. Progress and visibility changes may come from any
 * thread: setProgress and setVisible wrap them in small Runnable objects that run at once on the
 * event dispatch thread or are queued onto it otherwise. When built with a ProgressMonitor, the
 * window registers a listener that feeds each reported task and percentage into setProgress, and
 * dispose finishes that monitor.
 */
package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.raldemex.util.ProgressMonitor;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.border.Border;

public class Splash extends JWindow {
    private static final Logger logger = Logger.getLogger(Splash.class);

    /**
     * Its maximum is 100, so the percentComplete values passed to setProgress map straight onto
     * the bar.
     */
    protected ProgressPanel m_progressPanel = new ProgressPanel(100, "");
    protected JPanel m_aboutPanel;

    /**
     * Captured in the constructor and put back on the about panel each time the window is hidden.
     */
    protected Border m_oldAboutBorder;

    protected JPanel m_splashPanel = new JPanel();

    public Splash(String buildNumber, String product, String version) {
        this(new AboutPanel(buildNumber, product, version));
    }

    public Splash(JPanel aboutPanel) {
        this(aboutPanel, null);
    }

    // progressMonitor may be null if not attached.
    protected ProgressMonitor progressMonitor = null;

    /** 
     * Splash might be better named Progress or ProgressSplash - its job is to monitor a long-running
     * processes progress, and keep the user updated on that.
     * 
     * @param aboutPanel - A panel displaying About information
     * 
     * @param ownerWindow - The owner for this Window.
     * 
     * @param progressMonitor - The Progress monitor that feeds progress back to us, if any. 
     */
    public Splash(JPanel aboutPanel, Window ownerWindow, ProgressMonitor progressMonitor) {
        // The two-argument constructor builds, packs and centres the window before the listener is
        // attached.
        this(aboutPanel, ownerWindow);
        this.progressMonitor = progressMonitor;
        
        // Attach a listener 
        progressMonitor.addProgressListener(new ProgressMonitor.ProgressListener() {

            @Override
            public void progressChanged(String currentTask, int percentComplete, boolean isComplete) {
                // The isComplete flag is not used; only the percentage and task label are
                // forwarded.
                Splash.this.setProgress(percentComplete, currentTask);
            }
        });
    }
    
    public Splash(JPanel aboutPanel, Window ownerWindow) {
        super(ownerWindow);
        this.m_aboutPanel = aboutPanel;
        // The about panel must be non-null because its border is read here.
        this.m_oldAboutBorder = m_aboutPanel.getBorder();

        try {
            jbInit();
        }
        catch (Exception ex) {
            logger.error("Error setting up panel/window: ", ex);
        }

        // Centre the window on the screen
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // This size comes from pack() in jbInit, so centring depends on that call having run.
        final Dimension winSize = this.getSize();
        if (winSize.height > screenSize.height)
            winSize.height = screenSize.height;
        if (winSize.width > screenSize.width)
            winSize.width = screenSize.width;
        // Example: a 1920x1080 screen and a 450x300 window give a location of (735, 390).
        this.setLocation((screenSize.width - winSize.width) / 2, (screenSize.height - winSize.height) / 2);
    }

    void jbInit() throws Exception {
        m_splashPanel.setBorder(BorderFactory.createEtchedBorder());

        m_splashPanel.setLayout(new GridBagLayout());
        m_splashPanel.add(m_aboutPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        m_splashPanel.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Zero weights here and weighty 1.0 on the about panel send any extra height to the about
        // panel.
        m_splashPanel.add(m_progressPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.getContentPane().add(m_splashPanel);
        this.pack();
    }
    
    public void setProgress(int currentProgress, String currentTask) {
        logger.debug("Splash.setProgress() - currentProgress=" + currentProgress + ", currentTask="
                + currentTask);
        // The value is only logged as a warning; it is still passed on unchanged.
        if (currentProgress > 100)
            logger.warn("Splash.setProgress set to greater than 100% - \"" + currentTask + "\" = " + currentProgress);
        SwingProgressUpdater updater = new SwingProgressUpdater(currentProgress, currentTask);
        // Have to ensure that the GUI change is done on the GUI thread.
        if (EventQueue.isDispatchThread())
            updater.run();
        else
            EventQueue.invokeLater(updater);
    }

    /**
     * Copies the arguments at construction, so a queued update shows the values from its own
     * setProgress call.
     */
    class SwingProgressUpdater implements Runnable {
        private int m_currentProgress;
        private String m_currentTask;

        public SwingProgressUpdater(int currentProgress, String currentTask) {
            m_currentProgress = currentProgress;
            m_currentTask = currentTask;
        }

        public void run() {
            // The task label is set before the bar value, in that order, within a single run on
            // the dispatch thread.
            m_progressPanel.setCurrentTask(m_currentTask);
            m_progressPanel.setCurrentProgress(new Integer(m_currentProgress));
        }
    }

    /**
     * Only schedules the change; the real work happens in setVisibleInternal on the dispatch
     * thread.
     */
    public void setVisible(boolean visibleFlag) {
        logger.debug("Splash.setVisible() - visibleFlag=" + visibleFlag);
        SwingVisibilityUpdater updater = new SwingVisibilityUpdater(visibleFlag);
        // Have to ensure that the GUI change is done on the GUI thread.
        if (EventQueue.isDispatchThread())
            updater.run();
        else
            EventQueue.invokeLater(updater);
    }
    
    protected void setVisibleInternal(boolean visibleFlag) {
        // Calls the superclass directly, because this.setVisible would only create and queue
        // another updater.
        super.setVisible(visibleFlag);
        if (!visibleFlag)
            this.m_aboutPanel.setBorder(m_oldAboutBorder);
    }
    
    /**
     * Tears the Splash screen down.
     */
    public void dispose() {
        if (progressMonitor != null) {
            // Finishing the monitor before the window is released closes the progress it was
            // reporting.
            progressMonitor.finish(null);
        }
        super.dispose();
    }
    
    /**
     * Carries the requested visibility to setVisibleInternal on the dispatch thread.
     */
    class SwingVisibilityUpdater implements Runnable {
        private boolean m_newVisibility;

        public SwingVisibilityUpdater(boolean newVisibility) {
            m_newVisibility = newVisibility;
        }

        public void run() {
            setVisibleInternal(m_newVisibility);
        }
    }
}
