package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.raldemex.util.ProgressMonitor;
import com.raldemex.util.Resources;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.util.LayoutStyle;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Default progress dialog box implementation used to provide feedback to the user on 
 * {@link com.raldemex.swing.AbstractProgressTask} instances.
 * <p>
 * This class is intended to be extended by subclasses to implement different progress dialogs 
 * that maybe more application specific. See 
 * {@link com.raldemex.swing.AbstractProgressTask#createProgressDialog(Frame)}.
 * <p>
 * NOTE: This class is not threadsafe as it interacts with swing components. All methods
 * (except for ProgressMonitor.ProgressListener.progressChanged()) will therefore be called
 * from the Swing event dispatch thread.
 * @see {@link com.raldemex.swing.AbstractProgressTask#createProgressDialog(Frame)}
 */
class TaskProgressDialog extends JDialog implements ProgressMonitor.ProgressListener {
	private static final long serialVersionUID = -8890463737958970945L;
	private static final Logger					logger;

	static {
		logger = Logger.getLogger(TaskProgressDialog.class);
	}
	
	protected static final Resources resources = Resources.getCommonResources();
	protected final AbstractProgressTask.ProgressDialogPreferences preferences;

	final static String DETAILS_BUTTON_SHOW_TEXT = resources.getString("swing.TaskProgressDialog.detailsButton.text.show");
	final static String DETAILS_BUTTON_HIDE_TEXT = resources.getString("swing.TaskProgressDialog.detailsButton.text.hide");
	
	final static int TEXT_FIELD_COLUMNS = 50;

	AbstractProgressTask task;
	javax.swing.JProgressBar progressBar;
	MultilineLabel subTaskLabel;
	javax.swing.JButton showDetailsButton;
	javax.swing.JButton closeButton;
	javax.swing.JTextArea detailsText;
	javax.swing.JScrollPane detailsTextScrollPane;
	
	/**
	 * Construct the dialog with the specified owner and progress dialog preferences. To actually
	 * pop up the dialog, set the current {@link com.raldemex.swing.AbstractProgressTask} using
	 * {@link #initialize(AbstractProgressTask)}.
	 * 
	 * @param owner The owner frame of this dialog.
	 * @param prefs The progress dialog preferences to use for this dialog (may be null if not
	 *        required).
	 */
	public TaskProgressDialog(Frame owner, AbstractProgressTask.ProgressDialogPreferences prefs) {
		super(owner);
		this.preferences = prefs;
		init();
	}

	/**
	 * Construct the dialog with the specified owner and progress dialog preferences. To actually
	 * pop up the dialog, set the current {@link com.raldemex.swing.AbstractProgressTask} using
	 * {@link #initialize(AbstractProgressTask)}.
	 * 
	 * @param owner The owner dialog of this dialog.
	 * @param prefs The progress dialog preferences to use for this dialog (may be null if not
	 *        required).
	 */
	public TaskProgressDialog(Dialog owner, AbstractProgressTask.ProgressDialogPreferences prefs) {
		super(owner);
		this.preferences = prefs;
		init();
	}

	private void init() {
		// Closing from the title bar must go through tryClose, which hides the dialog only once
		// the task has finished and otherwise asks the task to cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				logger.debug("ProgressDialog.windowClosing()");
				tryClose();
				logger.debug("ProgressDialog.windowClosing(): done");
			}
		});

		setTitle("<Progress Dialog Title Not Set>");

		setModal(true);
		setResizable(false);

		javax.swing.JPanel panel = new javax.swing.JPanel();
		panel.setLayout(new java.awt.GridBagLayout());

		subTaskLabel = new MultilineLabel("");
		subTaskLabel.setColumns(TEXT_FIELD_COLUMNS);
		subTaskLabel.setRows(1);

		// The 0 to 100 range matches the percentComplete values passed to progressChanged.
		progressBar = new javax.swing.JProgressBar(0, 100);

		showDetailsButton = new javax.swing.JButton("");
		showDetailsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// The button's own text records the state: the hide text means the details pane is
				// currently shown. pack() resizes the dialog to add or drop the pane.
				if (showDetailsButton.getText().equals(DETAILS_BUTTON_HIDE_TEXT)) {
					showDetailsButton.setText(DETAILS_BUTTON_SHOW_TEXT);
					detailsTextScrollPane.setVisible(false);
					pack();
				} else {
					showDetailsButton.setText(DETAILS_BUTTON_HIDE_TEXT);
					detailsTextScrollPane.setVisible(true);
					pack();
				}
			}
		});
	
		detailsText = new javax.swing.JTextArea("", 6,TEXT_FIELD_COLUMNS);
		detailsText.setEditable(false);
		detailsText.setLineWrap(true);
		detailsText.setWrapStyleWord(true);
		
		closeButton = new javax.swing.JButton(resources
				.getString("swing.TaskProgressDialog.closeButton.text"));
		JPanel buttonPanel = ButtonBarFactory.buildCenteredBar(closeButton, showDetailsButton);

		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				tryClose();
			}
		});

		panel.setBorder(Borders.DIALOG_BORDER);

		// Every row but the last gets the look and feel's gap between unrelated components below
		// it.
		int BORDER_Y = LayoutStyle.getCurrent().getUnrelatedComponentsPadY().getPixelSize(this);
		// Anchor 15 is SOUTH and fill 2 is HORIZONTAL. The label spans two columns, so the
		// progress bar below gets the full width too.
		panel.add(subTaskLabel, new java.awt.GridBagConstraints(1, 0, 2, 1, 1.0, 0.5, 15, 2, new java.awt.Insets(0, 0, BORDER_Y, 0), 0, 0));
		panel.add(progressBar, new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, 10, 2, new java.awt.Insets(0, 0, BORDER_Y, 0), 0, 0));
		// The huge weighty sends nearly all extra height to the details pane when the dialog is
		// resized. Anchor 10 is CENTER and fill 1 is BOTH.
		panel.add(detailsTextScrollPane = new javax.swing.JScrollPane(detailsText, javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
			javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), new java.awt.GridBagConstraints(0, 2, 2, 1, 1.0, 1000000000000.0, 10, 1, new java.awt.Insets(0, 0, BORDER_Y, 0), 0, 0));
		panel.add(buttonPanel, new java.awt.GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		
		setContentPane(panel);
		pack();
	}

	/**
	 * Update current progress. This method implements
	 * {@link com.raldemex.util.ProgressMonitor.ProgressListener#progressChanged(String,int,boolean)}
	 * and may be called from a non-Swing thread.
	 * 
	 * @see com.raldemex.util.ProgressMonitor.ProgressListener
	 */
	public void progressChanged(final String currentTask, final int percentComplete,
			final boolean isComplete){
		if (logger.debugEnabled()) {
			logger.debug("ProgressDialog.progressChanged(" + currentTask + ", " + percentComplete
				+ ", " + isComplete + ")");
		}
		progressBar.setValue(percentComplete);
		// A null or empty task name keeps the previous label text.
		if (currentTask != null && currentTask.length() > 0) {
			subTaskLabel.setText(currentTask);
		}
	}

	/**
	 * Update the dialog to reflect the new <code>task</code>. This method should be called
	 * before showing the dialog.
	 * 
	 * @param task The progress task for which we are showing progress.
	 */
	public void initialize(AbstractProgressTask task) {
		logger.info("ProgressDialog.initialize()");
		this.task = task;
		
		double finalProgressValue;
		try {
			finalProgressValue = task.getFinalProgressValue();
		} catch (Throwable t) {
			finalProgressValue = -1;
			logger.error("ProgressDialog.initialize: got exception calling getFinalProgressValue: "
					, t);
		}

		subTaskLabel.setText("");
		detailsText.setText("");
		progressBar.setValue(0);
		// A final value of zero or less, including the -1 fallback, means progress cannot be
		// measured.
		progressBar.setIndeterminate(finalProgressValue <= 0);

		if (task.displayDetails()) {
			showDetailsButton.setVisible(true);
			closeButton.setVisible(true);

			// Without preferences the details always start hidden.
			boolean initialShowDetails = false;
			if (preferences != null) {
				initialShowDetails = preferences.getMruShowProgressDialogDetails();
			}

			if (initialShowDetails) {
				showDetailsButton.setText(DETAILS_BUTTON_HIDE_TEXT);
				detailsTextScrollPane.setVisible(true);
			} else {
				showDetailsButton.setText(DETAILS_BUTTON_SHOW_TEXT);
				detailsTextScrollPane.setVisible(false);
			}
		} else {
			// With no details both buttons are hidden. notifyHasFinished then always closes the
			// dialog rather than waiting for the user.
			showDetailsButton.setVisible(false);
			closeButton.setVisible(false);
			detailsTextScrollPane.setVisible(false);
		}

		// The close button is enabled only by notifyHasFinished after an error; before that,
		// closing the window goes through tryClose.
		closeButton.setEnabled(false);

		setIconAnimationEnabled(true);
		// Resizing is allowed only when there is a details pane to grow.
		setResizable(task.displayDetails());
		pack();
		
		if (task.isFinished()) {
		}
	}

	/**
	 * Notification that the current progress task has finished (i.e. 
	 * {@link AbstractProgressTask#isFinished()} is <code>true</code>) but the dialog 
	 * hasn't been closed (as requested by the user - see {@link 
	 * AbstractProgressTask.ProgressDialogPreferences#getMruDisplayProgressFinishedDialog()}).
	 * This method is called from the Swing event dispatch thread.
	 * @param error Indicates whether the process finished with an error, or completed
	 *      successfully.
	 */
	public void notifyHasFinished(boolean error) {
		logger.debug("ProgressDialog.notifyHasFinished(error=" + error + ")");
		// The dialog stays open only on an error with a visible close button, so the user can read
		// the details. Otherwise it closes at once.
		if (closeButton.isVisible() && error) {
			closeButton.setEnabled(true);
			closeButton.requestFocusInWindow ();
		}else{
			tryClose();
		}
		setIconAnimationEnabled(false);
	}

	/**
	 * Set icon animation on or off.
	 * This is a no-op, but is provided in case it is desired to
	 * override this dialog to handle animating the icon.
	 * 
	 * @param enabled Specify <code>true</code> to have the icon animate, or 
	 *   <code>false</code> to have it remain at a constant state.
	 */
	public void setIconAnimationEnabled(boolean enabled) {
		return;
	}

	/**
	 * Append some text to the details text. If the details text is visible, then the new text
	 * will be displayed
	 * @param text text to append (a new line is automatically included)
	 */
	public void appendDetailsText(String text) {
		// Empty text adds no blank line. A null text throws NullPointerException.
		if (text.length() == 0)
			return;
		detailsText.append(text + "\n"); //$NON-NLS-1$
		// Scrolls to the bottom so the newest line is in view.
		detailsTextScrollPane.getVerticalScrollBar().setValue(detailsTextScrollPane.getVerticalScrollBar().getMaximum());
	}

	/**
	 * Cancel and close an operation. If possible will cancel the operation. If the operation has finished, or cannot
	 * be cancelled, then will close the dialog.
	 */
	protected void tryClose() {
		logger.debug("ProgressDialog.tryClose()");
		// The dialog is hidden, not disposed, so initialize can reuse it. The details pane's
		// visibility is saved as the starting state for the next task.
		if (task.isFinished()) { 
			setVisible(false);	
			setIconAnimationEnabled(false);
			if (preferences != null) {
				preferences.setMruShowProgressDialogDetails(detailsTextScrollPane.isVisible());
			}
		} else if(!task.requestCancel()) {
			// A beep tells the user the task refused cancellation and the dialog stays open.
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
