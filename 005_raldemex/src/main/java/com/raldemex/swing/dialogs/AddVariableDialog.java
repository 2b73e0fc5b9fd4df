/*
 * Shows a modal dialog that lists every variable of a StringSubstitutionManager beside its value
 * and returns the chosen name wrapped as ${NAME}. showDialog resets the result, installs a fresh
 * VariableTableModel, widens the name column, then blocks in the modal setVisible until
 * okButtonPressed or cancelButtonPressed hides the dialog. The OK button, a double click and Enter
 * in the table all go through okButtonPressed, which accepts only rows whose value lookup gave a
 * String. Cancelling leaves the result empty.
 */
package com.raldemex.swing.dialogs;

import com.raldemex.swing.LastColumnResizeTableHeader;
import com.raldemex.swing.SwingFactory;
import com.raldemex.swing.SwingUtils;
import com.raldemex.util.Resources;
import com.raldemex.util.StringSubstitutionManager;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.LayoutStyle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A dialog to select a known variable name.
 * This dialog provides the user a selection of all the variables known
 * by the supplied StringSubstitutionManager and returns a user's
 * selection as a string in the format
 * ${VARIABLE}
 */
public class AddVariableDialog extends JDialog implements SwingFactory.OKCancelListener {
	private static final long	serialVersionUID	= 0L;

	protected final static Resources resources = Resources.getCommonResources();
	private static final String	RESOURCE_KEY	= "swing.AddVariableDialog";

	protected JTable table;
	protected VariableTableModel tableModel;
	protected JButton okButton;
	
	/**
	 * Text returned by showDialog; it is reset to "" on each call, so cancelling or closing the
	 * window returns an empty string.
	 */
	private String result;

	public AddVariableDialog(final Dialog parentDlg) {
		super(parentDlg, true);
		init();
	}

	public AddVariableDialog(final Frame parentFrame) {
		super(parentFrame, true);
		init();
	}

	protected void init() {
		
		setTitle(resources.getString(RESOURCE_KEY+".title"));
		setResizable(true);
		
		JPanel contents = new JPanel(new BorderLayout(0,LayoutStyle.getCurrent().getDialogMarginY().getPixelSize(this)));
		contents.setBorder(Borders.DIALOG_BORDER);
				
		// stretch the table to fill the viewport when its rows don't fill it
		table = new JTable()
		{
		   // For example, a 200-pixel-high viewport around rows needing 120 pixels returns true,
		   // so the table is stretched to 200.
		   public boolean getScrollableTracksViewportHeight()
		   {
		      Component parent = getParent();

				if (parent instanceof JViewport) {
					return parent.getHeight() > getPreferredSize().height;
				}
				else {
					// could be null, or another type of container
					return false;
				}
		   }
		};
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setTableHeader(new LastColumnResizeTableHeader(table.getColumnModel()));
		table.setShowGrid(false);
		table.setRowSelectionAllowed(true);
		table.setIntercellSpacing(new Dimension(0,0));
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The focus flag is passed only for unselected cells, so the selected row is drawn
				// without a focus border.
				return super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus && !isSelected, row, column);
			}
		});
		
		okButton = new JButton();
		JPanel okCancelPanel = SwingFactory.getInstance().createOKCancelPanel(
			this, okButton, new JButton());
		
		contents.add(new JScrollPane(table), BorderLayout.CENTER);
		contents.add(okCancelPanel, BorderLayout.SOUTH);

		// make the "ok" button the default button for this dialog.
		getRootPane().setDefaultButton(okButton);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateEnabled();
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()>1)
					okButtonPressed(null);
			}
		});
		
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "okButtonPressed");
		table.getActionMap().put("okButtonPressed", new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					okButtonPressed(null);
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contents, BorderLayout.CENTER);
		// The size is given in dialog units, so it scales with the dialog's font rather than being
		// fixed in pixels.
		contents.setPreferredSize(SwingUtils.createDluDimension(this, 350, 150));
		SwingUtils.setInitiallyFocusedComponent(table, this);
	}
	private void updateEnabled() {
		// OK stays disabled with no selection, and also for rows whose value lookup threw
		// IllegalArgumentException.
		okButton.setEnabled(table.getSelectedRow() > -1 && tableModel.isVariableValueKnown(table.getSelectedRow()));
	}

	/**
	 * Display the dialog  
	 * @return the selected text to add.
	 */
	public String showDialog(StringSubstitutionManager stringSubstitutionManager) {
		result = "";
		
		// The model is rebuilt on every call so values reflect the manager's current state; it
		// must be set before updateEnabled, which reads tableModel.
		table.setModel(tableModel = new VariableTableModel(stringSubstitutionManager));
		updateEnabled();
		
		int minValueColumnWidth = 0;
		
		FontMetrics metrics = table.getFontMetrics(table.getFont());
		for (String s:stringSubstitutionManager.getVariables()) {
			minValueColumnWidth = Math.max(minValueColumnWidth, SwingUtilities.computeStringWidth(metrics, s));
		}
		// The name column's minimum is the widest name plus DLUX11 padding; for names measuring 40
		// and 90 pixels, the minimum is 90 pixels plus the padding.
		minValueColumnWidth += Sizes.DLUX11.getPixelSize(table);
		table.getColumnModel().getColumn(0).setMinWidth(minValueColumnWidth);
		
		pack();
		setLocationRelativeTo(getParent());
		// Because the dialog is modal this call blocks, and result is read only after
		// okButtonPressed or cancelButtonPressed has hidden the dialog.
		super.setVisible(true);
		return result;
	}

	/**
	 * @see com.raldemex.swing.SwingFactory.OKCancelListener#okButtonPressed(ActionEvent)
	 */
	public void okButtonPressed(ActionEvent actionEvent) {
		int selected = table.getSelectedRow();
		// Double click and Enter call this directly, bypassing the OK button's enabled state, so
		// the same check as updateEnabled is repeated here.
		if (selected <0 || !tableModel.isVariableValueKnown(selected)) return;
		// A selected variable named HOME, for example, yields "${HOME}".
		result = "${"+(String)tableModel.getValueAt(selected,0)+"}"; 
		setVisible(false);
	}

	/**
	 * @see com.raldemex.swing.SwingFactory.OKCancelListener#cancelButtonPressed(ActionEvent)
	 */
	public void cancelButtonPressed(ActionEvent e) {
		setVisible(false);
	}
	protected static class VariableTableModel extends AbstractTableModel {
		/**
		 * Parallel lists: index i of values holds variable i's value, or the
		 * IllegalArgumentException thrown when looking it up.
		 */
		final List<String> variables = new ArrayList<String>();
		final List<Object> values = new ArrayList<Object>();
		
		public VariableTableModel(StringSubstitutionManager mgr) {
			for (String s:mgr.getVariables()) {
				variables.add(s);
				try {
					values.add(mgr.getVariableValue(s));
				} catch (IllegalArgumentException e) {
					values.add(e);
				}
			}
		}
		
		public int getColumnCount() {
			return 2;
		}
		public int getRowCount() {
			return variables.size();
		}
		public Object getValueAt(int rowIndex, int columnIndex) {
			Object result = null;
			// Column 0 is the name and column 1 the value; any other index yields null.
			if (columnIndex==0) result = variables.get(rowIndex);
			else if (columnIndex==1) result = values.get(rowIndex);
			// A stored exception is shown as its localized message, so a failed lookup displays
			// error text in the value column.
			if (result instanceof Exception) {
				result = ((Exception)result).getLocalizedMessage();
			}
			return result;
		}
		
		public boolean isVariableValueKnown(int rowIndex) {
			// Any stored value that is not a String, including a captured exception, counts as
			// unknown and cannot be chosen.
			return values.get(rowIndex) instanceof String;
		}
		
		public String getColumnName(int column) {
			// Header text comes from resources keyed by the column index, 0 or 1.
			return resources.getString("swing.AddVariableDialog.columnName."+column);
		}
	}
}
